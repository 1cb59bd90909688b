/*
 * First-launch intro made of a four-slide pager, with a next button that turns into finish on the
 * last slide. A saved flag in LaunchPreferences decides whether the intro shows at all, and
 * finishing clears that flag and hands off to MainActivity. The page listener and the click
 * handler both read pageLayouts, which is filled in onCreate before the adapter is attached.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import cat.ereza.customactivityoncrash.config.CaocConfig;
import inc.trilokia.infinitydisplay.activedisplay.R;

public class WelcomeActivity extends AppCompatActivity {
    private LaunchPreferences introState;
    private int[] pageLayouts;
    /**
     * Runs only after the adapter is attached, by which time pageLayouts is set. With four slides,
     * index 3 shows the finish label.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            if (pos == pageLayouts.length - 1) {
                nextButton.setText(getString(R.string.finish));
            } else {
                nextButton.setText(getString(R.string.next));
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };
    private ViewPager viewPager;
    private Button nextButton;

    /**
     * The offset is relative to the page shown now, so an offset of 1 on index 2 gives 3.
     */
    private int getOffsetPageIndex(int offset) {
        return viewPager.getCurrentItem() + offset;
    }

    private void openMainAndFinish() {
        // The flag is written before leaving so that later launches skip the intro.
        introState.setFirstTimeLaunch(false);
        Intent openMainActivity = new Intent(WelcomeActivity.this, MainActivity.class);
        startActivity(openMainActivity);
        finish();
    }

    private void setTransparentStatusBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            // This flag lets the window paint the status bar color, which is then made
            // transparent.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CaocConfig.Builder.create().errorActivity(CrashHelperActivity.class).apply();

        introState = new LaunchPreferences(this);
        // Returning users go straight to the main screen.
        if (!introState.isFirstTimeLaunch()) {
            openMainAndFinish();
            finish();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lays the content out behind the status bar, which setTransparentStatusBar then makes
            // see-through.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_welcome);

        viewPager = findViewById(R.id.view_pager);
        nextButton = findViewById(R.id.btn_next);

        pageLayouts = new int[]{R.layout.welcome_slide1, R.layout.welcome_slide2, R.layout.welcome_slide3, R.layout.welcome_slide4};
        setTransparentStatusBar();
        IntroPagerAdapter introPagerAdapter = new IntroPagerAdapter();

        viewPager.setAdapter(introPagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // From index 2 the next page is 3, which is shown. From index 3 it is 4, past the
                // last slide, so the intro ends.
                int nextPage = getOffsetPageIndex(1);

                if (nextPage < pageLayouts.length) {
                    viewPager.setCurrentItem(nextPage);
                } else {
                    openMainAndFinish();
                }
            }
        });
    }

    public class IntroPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;

        private IntroPagerAdapter() {
        }

        @Override
        public int getCount() {
            return pageLayouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is inflated from its layout without attaching, then added by hand so the
            // returned view is the one the pager tracks.
            inflater = (LayoutInflater) WelcomeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View item = inflater.inflate(pageLayouts[position], container, false);
            container.addView(item);

            return item;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page object is the view itself, so an identity comparison is enough.
            return view == object;
        }

    }

}
