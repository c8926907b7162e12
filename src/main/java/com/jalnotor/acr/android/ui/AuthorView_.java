package com.jalnotor.acr.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.jalnotor.acr.android.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Inflates view_author into this view, assigns the fields, wires the remove click, then calls
 * afterViews.
 */
public final class AuthorView_
    extends AuthorView
    implements HasViews, OnViewChangedListener
{

    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public AuthorView_(Context context) {
        super(context);
        init_();
    }

    public AuthorView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public AuthorView_(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init_();
    }

    /**
     * onFinishInflate is called here because the view is built in code, not inflated from XML.
     * alreadyInflated_ keeps a later framework call from inflating a second time.
     */
    public static AuthorView build(Context context) {
        AuthorView_ instance = new AuthorView_(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.view_author, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Swaps in this view's notifier only long enough to register this view, then restores the
        // previous one so other views' registrations are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public static AuthorView build(Context context, AttributeSet attrs) {
        AuthorView_ instance = new AuthorView_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    public static AuthorView build(Context context, AttributeSet attrs, int defStyle) {
        AuthorView_ instance = new AuthorView_(context, attrs, defStyle);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        authorRoleSpinner = ((Spinner) hasViews.findViewById(R.id.authorRoleSpinner));
        authorName = ((EditText) hasViews.findViewById(R.id.authorName));
        layoutRoot = ((View) hasViews.findViewById(R.id.layoutRoot));
        removeButton = hasViews.findViewById(R.id.removeButton);
        // If the layout has no removeButton, no click handler is set.
        if (removeButton!= null) {
            removeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    onRemoveClick();
                }
            });
        }
        // Runs last because afterViews uses authorRoleSpinner, which must be assigned first.
        afterViews();
    }

}
