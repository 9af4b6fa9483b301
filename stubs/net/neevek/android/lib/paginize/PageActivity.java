package net.neevek.android.lib.paginize;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the paginize page framework (not served): the Activity that hosts a page stack and
 * passes back presses, pause/resume, results and configuration changes to its pages.
 */
public class PageActivity extends AppCompatActivity {
    private PageManager pageManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout container = new FrameLayout(this);
        setContentView(container);
        pageManager = new PageManager(container);
    }

    public PageManager getPageManager() {
        return pageManager;
    }

    public int getPageCount() {
        return pageManager.getPageCount();
    }

    @Override
    public void onBackPressed() {
        if (!pageManager.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Page top = pageManager.getTopPage();
        if (top != null) top.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Page top = pageManager.getTopPage();
        if (top != null) top.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Page top = pageManager.getTopPage();
        if (top != null) top.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        for (Page page : pageManager.pages()) page.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        while (pageManager.getPageCount() > 0) {
            pageManager.deletePage(pageManager.getPageCount() - 1);
        }
        super.onDestroy();
    }
}
