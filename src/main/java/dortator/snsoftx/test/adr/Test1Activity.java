/*
 * A test screen with four buttons in a top bar and a status text view below it. `onCreate` builds
 * the root layout, gets the bar from `createTopbar` (which also fills `btns`), and places the
 * status view under the bar. `onClick` finds the clicked button's index in `btns` and calls the
 * matching `onTest1` to `onTest4` hook, which subclasses can override. Those hooks report through
 * `showStatus`, which posts its update to the UI thread so it may be called from any thread.
 */
package dortator.snsoftx.test.adr;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dortator.adr.view.ViewUtils;

public class Test1Activity extends Activity implements View.OnClickListener {

    protected Button[] btns;

    protected Button btn2;

    protected Button btn3, btn4;

    protected TextView mStatusView;

    protected RelativeLayout rootLayout;

    protected RelativeLayout topLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootLayout = new RelativeLayout(this);

        topLayout = createTopbar();
        // The bar needs an id so the status view's `BELOW` rule can refer to it.
        topLayout.setId(View.generateViewId());

        mStatusView = new TextView(this);
        mStatusView.setId(View.generateViewId());

        // =========================================================================
        // 布局
        // =========================================================================
        RelativeLayout.LayoutParams pm = null;
        // "顶部条"布局
        pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rootLayout.addView(topLayout, pm);

        // 状态视图布局
        pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pm.addRule(RelativeLayout.BELOW, topLayout.getId());
        rootLayout.addView(mStatusView, pm);

        // `addContentView` adds the root layout to the window's existing content instead of
        // replacing it.
        addContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    protected RelativeLayout createTopbar() {
        RelativeLayout topLayout = new RelativeLayout(this);

        // 工具条
        RelativeLayout.LayoutParams pm;

        // 按钮条数组
        btns = new Button[4];
        // Button 0 is pinned to the left edge, and each later button is placed right of the
        // previous one. The previous button's id is set in the earlier iteration, so it exists
        // when `RIGHT_OF` uses it.
        for (int j = 0; j < btns.length; j++) {
            Button btn = btns[j] = new Button(this);
            btn.setText("测试" + (j + 1));
            btn.setId(View.generateViewId());
            btn.setOnClickListener(this);

            pm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // 如果是第一个, 则对齐到左边; 否则是相对左边
            if (j == 0) {
                pm.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            }
            else {
                pm.addRule(RelativeLayout.RIGHT_OF, btns[j - 1].getId());
            }
            pm.addRule(RelativeLayout.CENTER_VERTICAL);
            topLayout.addView(btn, pm);
        }

        return topLayout;

    }

    public void onClick(View v) {
        // `btns` is null until `createTopbar` has run.
        if (btns == null)
            return;

        // Buttons are matched by identity. For example, a click on `btns[2]` runs `onTest3` and
        // returns without checking the rest.
        for (int j = 0; j < btns.length; j++) {
            if (btns[j] == v) {
                switch (j) {
                    case 0:
                        onTest1();
                        break;
                    case 1:
                        onTest2();
                        break;
                    case 2:
                        onTest3();
                        break;
                    case 3:
                        onTest4();
                        break;
                }
                // 找到就停止
                return;
            }
        }
    }

    protected void showStatus(String txt) {
        showStatus(txt, false);
    }

    /**
     * 在状态区显示文字
     * 
     * @param txt
     * @param isToastMsg
     */
    protected void showStatus(final String txt, final boolean isToastMsg) {
        // The text is set first and then, if asked, also shown as a toast, both on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                mStatusView.setText(txt);
                if (isToastMsg) {
                    ViewUtils.showToast(Test1Activity.this, txt);
                }
            }
        });

    }

    /**
     * Each default hook only shows its name in the status area and as a toast.
     */
    protected void onTest1() {
        showStatus("onTest1...", true);

    }

    protected void onTest2() {
        showStatus("onTest2...", true);

    }

    protected void onTest3() {
        showStatus("onTest3...", true);

    }

    protected void onTest4() {
        showStatus("onTest4...", true);

    }
}
