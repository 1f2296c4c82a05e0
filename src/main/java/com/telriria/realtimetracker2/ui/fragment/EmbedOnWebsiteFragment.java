/*
 * Shows iframe embed code for the live-tracking page when the FRAME embed type is enabled, and an
 * unlock description otherwise. updateVisibility runs from c0 and Y but acts only when
 * availability changes. When the type is enabled, it rebuilds the URL selector around the standard
 * URL built from AppSettings.embedKey, then starts EmbedLoader. The chosen URL is kept in
 * embedUrl, which updateEmbedCode turns into the iframe markup.
 */
package com.telriria.realtimetracker2.ui.fragment;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.b;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.telriria.realtimetracker2.R;

import java.util.WeakHashMap;

import unnamed.AppSettings;
import unnamed.EmbedClickListener;
import unnamed.EmbedLoader;
import unnamed.EmbedType;
import unnamed.InsetsListener;
import unnamed.LaunchHelper;
import unnamed.SelectorClickListener;
import unnamed.StringIndex;
import unnamed.StringUtils;
import unnamed.UrlBuilder;
import unnamed.ViewTags;
import unnamed.ViewUtils;
import unnamed.WindowInsetsHelper;
import unnamed.CoroutineScopes;

public final class EmbedOnWebsiteFragment extends b {
    public LinearLayout containerSelector;
    public View layoutHasIframe;
    public View layoutNoIframe;
    /**
     * Tri-state: null means availability has not been evaluated yet, so the next updateVisibility
     * call always acts.
     */
    public Boolean iframeAvailable;
    public TextView tvEmbedCode;
    public MaterialButton btnCopyCode;
    public MaterialButton btnGetIframe;

    /**
     * Empty until a URL is selected; reset whenever the selector list is rebuilt.
     */
    public String embedUrl = "";

    @Override
    public final View P(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_embed_on_website, container, false);
    }

    @Override
    public final void Y() {
        O = true;
        updateVisibility();
    }

    @Override
    public final void c0(View view, Bundle savedInstanceState) {
        ViewUtils.applyEdgeToEdge(view, false);

        MaterialToolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationOnClickListener(new EmbedClickListener(this, 0));

        layoutHasIframe = view.findViewById(R.id.layout_has_iframe);
        layoutNoIframe = view.findViewById(R.id.layout_no_iframe);
        containerSelector = view.findViewById(R.id.container_selector);
        tvEmbedCode = view.findViewById(R.id.tv_embed_code);
        btnCopyCode = view.findViewById(R.id.btn_copy_code);

        TextView tvUnlockDesc = view.findViewById(R.id.tv_embed_unlock_desc);
        // Turns each line break into a blank line so the paragraphs are spaced apart.
        tvUnlockDesc.setText(StringUtils.replace(A(R.string.label_privilege_description_frame), "\n", "\n\n"));

        btnGetIframe = view.findViewById(R.id.btn_get_iframe);

        btnCopyCode.setOnClickListener(new EmbedClickListener(this, 1));
        btnGetIframe.setOnClickListener(new EmbedClickListener(this, 2));

        WeakHashMap tags = ViewTags.tags;
        WindowInsetsHelper.applyInsets(view.findViewById(R.id.content_scroll),
                new InsetsListener(27));

        // Cleared so that a recreated view gets its layouts set even if availability did not
        // change.
        iframeAvailable = null;
        updateVisibility();
    }

    /**
     * Inflates one radio row without attaching it, then adds it explicitly at the end of the
     * selector container. The click listener receives both the radio and the URL of the row.
     */
    public final void addSelector(String name, String url, boolean selected) {
        LayoutInflater inflater = LayoutInflater.from(i0());
        View item = inflater.inflate(R.layout.item_embed_selector, containerSelector, false);

        ((TextView) item.findViewById(R.id.tv_name)).setText(name);
        ((TextView) item.findViewById(R.id.tv_url)).setText(url);
        RadioButton radio = item.findViewById(R.id.radio);
        radio.setChecked(selected);

        item.setOnClickListener(new SelectorClickListener(1, this, radio, url));

        containerSelector.addView(item);
    }

    public final void updateEmbedCode() {
        String url = embedUrl;
        // Adds frame=1 as an extra parameter when the URL already has a query, otherwise starts
        // one. Example: "path" becomes "path?frame=1", and "path?k=1" becomes "path?k=1&frame=1".
        if (StringIndex.indexOf(url, '?', 2) >= 0) {
            url += "&frame=1";
        } else {
            url += "?frame=1";
        }

        // Uses a fixed 800x400 size with no border.
        tvEmbedCode.setText("<iframe src=\"" + url + "\" width=\"800px\" height=\"400px\" style=\"border:0\"></iframe>");
    }

    public final void updateVisibility() {
        boolean available = AppSettings.enabledEmbedTypes.contains(EmbedType.FRAME);
        // Boolean.valueOf never equals null, so the first call after c0 always proceeds.
        if (Boolean.valueOf(available).equals(iframeAvailable)) {
            return;
        }
        iframeAvailable = available;
        if (available) {
            layoutHasIframe.setVisibility(View.VISIBLE);
            layoutNoIframe.setVisibility(View.GONE);

            // Clears the old rows and selection so that re-entry does not duplicate selectors.
            containerSelector.removeAllViews();
            embedUrl = "";

            String standardEmbedUrl = UrlBuilder.build("https://live.tracker.example/", AppSettings.embedKey);

            String preselect;
            BaseBundle args = this.o;
            if (args != null) {
                preselect = args.getString("preselectUrl");
            } else {
                preselect = null;
            }

            // The standard URL is selected when nothing was preselected or the preselection names
            // it. Otherwise embedUrl stays empty here, and the preselected URL goes to EmbedLoader
            // instead.
            boolean selectStandardUrl = preselect == null || preselect.equals(standardEmbedUrl);

            String standardLabel = A(R.string.label_embed_standard_link);
            addSelector(standardLabel, standardEmbedUrl, selectStandardUrl);

            if (selectStandardUrl) {
                this.embedUrl = standardEmbedUrl;
                updateEmbedCode();
            }

            LaunchHelper.launch(CoroutineScopes.lifecycleScope(D()), null, null,
                    new EmbedLoader(selectStandardUrl, this,
                            standardEmbedUrl, preselect, null), 3);
        } else {
            layoutHasIframe.setVisibility(View.GONE);
            layoutNoIframe.setVisibility(View.VISIBLE);
        }
    }



}
