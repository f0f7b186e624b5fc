/*
 * What the data-binding compiler would generate (no such compiler runs here): the mapper that
 * DataBindingUtil loads by name, binding the library's two data-bound layouts.
 */
package androidx.databinding;

import android.view.View;

import com.lannora.base.R;
import com.lannora.base.databinding.WebActivityBinding;
import com.lannora.base.databinding.WebFragmentBinding;

public class DataBinderMapperImpl extends DataBinderMapper {
    public DataBinderMapperImpl() {
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        if (layoutId == R.layout.web_activity) return new WebActivityBinding(component, view);
        if (layoutId == R.layout.web_fragment) return new WebFragmentBinding(component, view);
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        return null;
    }

    @Override
    public int getLayoutId(String tag) {
        return 0;
    }

    @Override
    public String convertBrIdToString(int localId) {
        return null;
    }
}
