/*
 * Stand-in for the ShowcaseView library's event listener (no served artifact has the
 * com.espian.showcaseview.view package): told when a ShowcaseView is shown and hidden.
 */
package com.espian.showcaseview.view;

public interface OnShowcaseEventListener {

    /** The overlay starts to hide. */
    void onShowcaseViewHide(ShowcaseView showcaseView);

    /** The overlay is gone. */
    void onShowcaseViewDidHide(ShowcaseView showcaseView);

    /** The overlay is shown. */
    void onShowcaseViewShow(ShowcaseView showcaseView);
}
