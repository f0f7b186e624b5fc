/*
 * What the data-binding compiler would generate (no such compiler runs here) for
 * layout/web_fragment: the views that WebFragment reads.
 */
package com.lannora.base.databinding;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;
import androidx.databinding.DataBindingComponent;

import com.lannora.base.R;

/**
 * Unlike a generated binding, this stub has no static inflate or bind methods.
 */
public class WebFragmentBinding extends NoVariableBinding {
    public final WebView webContent;
    public final ContentLoadingProgressBar loading;
    public final LinearLayout errorPage;
    public final TextView alert;
    public final Button reload;
    public final Button close;

    public WebFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        webContent = root.findViewById(R.id.webContent);
        loading = root.findViewById(R.id.loading);
        errorPage = root.findViewById(R.id.errorPage);
        alert = root.findViewById(R.id.alert);
        reload = root.findViewById(R.id.reload);
        close = root.findViewById(R.id.close);
    }
}
