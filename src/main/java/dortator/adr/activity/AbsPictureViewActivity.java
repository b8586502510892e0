/*
 * Base activity for full-screen picture viewers. onCreate records the display size and an optional
 * integer "ViewDetailMode" extra. A subclass then calls loadImageInfo to wrap the "ImageURLS"
 * extra in ImageInfo objects, builds its layout with createTopbar and createLoadingBar, and calls
 * setImageSrc and updatePageIndContent whenever selectedIndex changes. Clicking the cancel button
 * finishes with RESULT_CANCELED, and clicking the back button calls onBack, which is empty here.
 */
package dortator.adr.activity;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Shader.TileMode;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import dortator.adr.image.ImageInfo;
import dortator.adr.view.ViewUtils;
import dortator.commons.util.StrUtils;

public abstract class AbsPictureViewActivity extends Activity implements OnClickListener {
    protected int screenWidth;
    protected int screenHeight;
    protected int viewDetailMode;
    protected ImageInfo[] imagesInfo;
    /**
     * -1 means nothing is selected yet; updatePageIndContent would show it as "0/n".
     */
    protected int selectedIndex = -1;

    /**
     * Measured in dip and converted with ViewUtils.dip2px; the back button gets topbarHeight - 2,
     * so 48 dip by default.
     */
    protected int topbarHeight = 50;
    protected int defaultFontSize = 18;

    protected ProgressBar loadingBar;
    protected TextView pageIndView;

    protected ImageView backButton;

    TextView cancelBtn;

    TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Bundle extras = getIntent().getExtras();
        // With no extras or no "ViewDetailMode" key, viewDetailMode keeps its default of 0;
        // obj2int also falls back to 0 for a value it cannot convert.
        Object detailMode = extras == null ? null : extras.get("ViewDetailMode");
        if (detailMode != null) {
            viewDetailMode = StrUtils.obj2int(detailMode, 0);
        }
    }

    protected void loadImageInfo(int screenWidth, int screenHeight) {
        Bundle bundle = getIntent().getExtras();
        // A missing key gives an empty array, so imagesInfo is never null after this call. Each
        // ImageInfo receives the width and height passed in, which need not be the screen fields.
        String[] urls = bundle == null ? null : (String[]) bundle.get("ImageURLS");
        if (urls == null) {
            urls = new String[0];
        }
        if (urls != null) {
            imagesInfo = new ImageInfo[urls.length];
            for (int i = 0; i < imagesInfo.length; i++) {
                imagesInfo[i] = new ImageInfo(urls[i], this, screenWidth, screenHeight);
            }
        }
        if (imagesInfo == null) {
            imagesInfo = new ImageInfo[0];
        }
    }

    // visibleFlags: 1 = page indicator, 2 = cancel button, 4 = title
    protected RelativeLayout createTopbar(int visibleFlags) {
        // visibleFlags is a bit mask; for example 5 (1 | 4) adds the page indicator and the title.
        // The back button is always added.
        RelativeLayout topbar = new RelativeLayout(this);
        ViewUtils.setTileModeBackground(this, topbar, "topbar_bg", TileMode.REPEAT, TileMode.CLAMP);

        backButton = new ImageButton(this);
        backButton.setOnClickListener(this);
        backButton.setScaleType(ScaleType.FIT_START);
        // 0xFFFFFF has a zero alpha byte, so the button background is fully transparent.
        backButton.setBackgroundColor(0xFFFFFF);
        // The drawable is looked up by name at runtime, so a resource named "back1" must exist in
        // this package.
        backButton.setImageResource(getResources().getIdentifier("back1", "drawable", getPackageName()));

        LayoutParams pm = new LayoutParams(LayoutParams.WRAP_CONTENT,
                ViewUtils.dip2px(this, topbarHeight - 2));

        pm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        topbar.addView(backButton, pm);
        if ((visibleFlags & 1) != 0) {
            pageIndView = new TextView(this);
            LayoutParams pm2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            pm2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pm2.addRule(RelativeLayout.CENTER_VERTICAL);
            pm2.setMargins(0, 0, 20, 0);
            pageIndView.setTextSize(defaultFontSize);
            pageIndView.setPadding(0, 0, 0, 8);
            topbar.addView(pageIndView, pm2);
        }
        if ((visibleFlags & 2) != 0) {
            cancelBtn = new TextView(this);
            cancelBtn.setText("取消");
            cancelBtn.setTextSize(16f);
            cancelBtn.setPadding(20, 16, 20, 16);
            Resources resources = getResources();
            // The background is also resolved by name ("button1_bg").
            cancelBtn.setBackgroundDrawable(resources.getDrawable(resources.getIdentifier("button1_bg", "drawable", getPackageName())));
            cancelBtn.setOnClickListener(this);
            LayoutParams pm2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            pm2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pm2.addRule(RelativeLayout.CENTER_VERTICAL);
            topbar.addView(cancelBtn, pm2);
        }
        if ((visibleFlags & 4) != 0) {
            titleView = new TextView(this);
            LayoutParams pm2 = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            pm2.addRule(RelativeLayout.CENTER_IN_PARENT);
            topbar.addView(titleView, pm2);
            titleView.setTextSize(defaultFontSize);
        }

        return topbar;
    }

    protected void createLoadingBar(RelativeLayout layout, int screenWidth) {
        loadingBar = new ProgressBar(this);
        // Starts hidden; subclasses show it while an image loads.
        loadingBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams pm2 = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        pm2.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(loadingBar, pm2);
    }

    protected void updatePageIndContent() {
        if (pageIndView != null && imagesInfo != null && imagesInfo.length != 0) {
            // Shows a 1-based position, e.g. selectedIndex 2 of 5 images gives "3/5". Nothing
            // changes when there is no indicator or no images.
            pageIndView.setText((selectedIndex + 1) + "/"
                    + imagesInfo.length);
        }
    }

    protected void setImageSrc(ImageView imageView, int seletedIndex) {

        // seletedIndex must be a valid index, so loadImageInfo has to run first.
        ImageInfo imageInfo = imagesInfo[seletedIndex];

        // A local file path takes priority and is decoded through getBitmap(true); otherwise the
        // uri is used, and with neither the view keeps its current image.
        if (imageInfo.filePath == null) {
            if (imageInfo.uri != null) {
                imageView.setImageURI(imageInfo.uri);
            }
        } else {
            imageView.setImageBitmap(imageInfo.getBitmap(true));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only asks the VM to collect garbage, such as decoded bitmaps from this screen;
        // collection is not guaranteed.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        // Compared by reference; cancelBtn stays null when flag 2 was not passed to createTopbar.
        if (v == cancelBtn) {
            setResult(RESULT_CANCELED);
            finish();
        } else if (v == backButton) {
            onBack();
        }
    }

    /**
     * Empty hook called from the back button; subclasses override it to handle going back.
     */
    protected void onBack() {

    }

}
