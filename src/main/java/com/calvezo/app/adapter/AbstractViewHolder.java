/*
 * Base of list row holders: the views are looked up once at construction. Each bind then fills
 * them from one data item, with an optional decorator and the row's action handlers.
 */
package com.calvezo.app.adapter;

import android.view.View;

/**
 * Holds the views of one list row. The constructor looks the views up through initViews, so
 * subclasses assign their view fields there and never call it themselves.
 *
 * @param <T> the row's data type
 */
public abstract class AbstractViewHolder<T> {

    public AbstractViewHolder(View view) {
        // Runs from the base constructor, before the subclass's field initializers. A subclass
        // view field written with an initializer, even "= null", would overwrite what initViews
        // assigned.
        initViews(view);
    }

    protected abstract void initViews(View view);

    /**
     * @param decorator may be null; if given, it styles the row after binding
     * @param handlers  the row's user actions, in an order the subclass defines
     */
    protected abstract void bindData(T data, ViewItemDecorator decorator, UserInteractionHandler... handlers);

    /**
     * Styles a bound row from its state.
     */
    public interface ViewItemDecorator {
        void decorate();
    }

    /**
     * Carries out one user action on a row.
     */
    public interface UserInteractionHandler {
        void handle();
    }
}
