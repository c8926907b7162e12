package com.jalnotor.acr.android.events;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OttoBus_ extends OttoBus {

  private static OttoBus_ instance_;

  private Context context_;
  private Handler handler_ = new Handler(Looper.getMainLooper());

  private OttoBus_(Context context) {
    context_ = context;
  }

  public static OttoBus_ getInstance_(Context context) {
    // Created lazily without synchronization. Only the application context is kept, so no activity
    // is held.
    if (instance_ == null) {
      // Any current notifier is set aside while the bean is built and restored afterwards.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
      instance_ = new OttoBus_(context.getApplicationContext());
      instance_.init_();
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }
    return instance_;
  }

  private void init_() {
  }

  @Override
  public void postToBus(final Object postedObject) {
    // Posting always goes through the main looper, even from the main thread, so delivery comes
    // after the caller returns.
    handler_.post(new Runnable() {

      @Override
      public void run() {
        OttoBus_.super.postToBus(postedObject);
      }

    });
  }

}
