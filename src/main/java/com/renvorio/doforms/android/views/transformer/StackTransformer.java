/*
 * Lets pages left of the current one scroll away normally, while pages at or right of it are
 * shifted back so they hold their place.
 */
package com.renvorio.doforms.android.views.transformer;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * Page transformer that keeps incoming pages stacked under the current one.
 */
public class StackTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < 0) {
            ViewHelper.setTranslationX(page, 0);
        } else {
            // Example: position 0.5 on a 400-pixel page gives -200, which cancels the pager's own
            // half-page offset.
            float xTranslation = -pageWidth * position;
            ViewHelper.setTranslationX(page, xTranslation);

        }

        return;
    }
}
