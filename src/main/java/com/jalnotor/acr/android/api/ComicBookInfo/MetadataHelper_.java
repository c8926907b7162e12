package com.jalnotor.acr.android.api.ComicBookInfo;

import android.content.Context;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MetadataHelper_
    extends MetadataHelper
{

    private Context context_;
    private static MetadataHelper_ instance_;

    private MetadataHelper_(Context context_) {
        this.context_ = context_;
    }

    public static MetadataHelper_ getInstance_(Context context) {
        if (instance_ == null) {
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance_ = new MetadataHelper_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        context = context_;
        afterInject();
    }

}
