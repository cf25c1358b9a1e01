/*
 * Consumes every long press by returning true, so no other handler sees it.
 */
package app.bridge;

import android.view.View;

// 吞掉长按，不弹出系统菜单。
public final class LongClickBlocker implements View.OnLongClickListener {
  @Override public boolean onLongClick(View v) { return true; }
}
