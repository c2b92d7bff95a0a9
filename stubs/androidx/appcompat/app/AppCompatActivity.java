// Stand-in for androidx.appcompat's AppCompatActivity (not served here): an Activity whose content
// goes into a sub-decor, a root with id action_bar_root inside the window's content frame, holding
// the frame that takes android.R.id.content.
package androidx.appcompat.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.volcengine.cloudgame.cgengine.R;

public class AppCompatActivity extends Activity {
    private FrameLayout mContentFrame;

    private FrameLayout ensureSubDecor() {
        if (mContentFrame == null) {
            LinearLayout subDecor = new LinearLayout(this);
            subDecor.setId(R.id.action_bar_root);
            subDecor.setOrientation(LinearLayout.VERTICAL);
            mContentFrame = new FrameLayout(this);
            subDecor.addView(mContentFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ViewGroup windowContent = getWindow().getDecorView().findViewById(android.R.id.content);
            windowContent.setId(View.NO_ID);
            mContentFrame.setId(android.R.id.content);
            windowContent.addView(subDecor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return mContentFrame;
    }

    @Override
    public void setContentView(View view) {
        installContent(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        installContent(view, params);
    }

    /**
     * Unlike the library, no Theme.AppCompat check is made and no action bar is built.
     * setContentView(int) is not overridden, so a layout id bypasses this sub-decor.
     */
    private void installContent(View view, ViewGroup.LayoutParams params) {
        FrameLayout contentFrame = ensureSubDecor();
        contentFrame.removeAllViews();
        contentFrame.addView(view, params);
        onContentChanged();
    }
}
