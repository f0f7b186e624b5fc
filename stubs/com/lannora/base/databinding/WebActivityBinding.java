/*
 * What the data-binding compiler would generate (no such compiler runs here) for
 * layout/web_activity: the views that WebActivity reads.
 */
package com.lannora.base.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.DataBindingComponent;

import com.lannora.base.R;
import com.lannora.base.view.TitleBar;

public class WebActivityBinding extends NoVariableBinding {
    public final TitleBar titleBar;
    public final FrameLayout container;

    public WebActivityBinding(DataBindingComponent component, View root) {
        super(component, root);
        titleBar = root.findViewById(R.id.titleBar);
        container = root.findViewById(R.id.container);
    }
}
