/*
 * Small view and window helpers: reading the layout direction from the locale, asking the window's
 * view root to recompute insets, and setting a view's height.
 */
package com.transsion.calculator;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.transsion.hubsdk.api.view.TranViewRootImpl;

import java.lang.reflect.Method;
import java.util.Locale;

public class ScreenUtils {
   public static boolean isRtl(Context context) {
      // Only the first locale in the list decides direction.
      Locale locale = context.getResources().getConfiguration().getLocales().get(0);
      return TextUtils.getLayoutDirectionFromLocale(locale) == View.LAYOUT_DIRECTION_RTL;
   }

   /**
    * Any exception from the first route is logged and the reflective call is tried instead. The
    * method returns -1 on every path.
    */
   public static int requestInsetsRefresh(Window window) {
      try {
         TranViewRootImpl viewRoot = new TranViewRootImpl();
         viewRoot.notifyInsetsChanged(window.getDecorView());
      } catch (Exception e) {
         Log.e("ScreenUtils", "e = " + e.getMessage());
         notifyInsetsReflectively(window);
      }

      return -1;
   }

   @SuppressLint({"BlockedPrivateApi"})
   private static void notifyInsetsReflectively(Window window) {
      try {
         Class viewRootClass = Class.forName("android.view.ViewRootImpl");
         Method method = viewRootClass.getDeclaredMethod("notifyInsetsChanged");
         method.setAccessible(true);
         // The receiver is the decor view's parent, so the call only succeeds once that parent is
         // a ViewRootImpl. Any lookup or invoke failure is ignored without a log.
         method.invoke(window.getDecorView().getParent());
      } catch (Exception e) {
      }
   }

   public static void setViewHeight(View view, int height) {
      ViewGroup.LayoutParams params = view.getLayoutParams();
      params.height = height;
      // Setting the params again is what requests a new layout. The view must already have layout
      // params.
      view.setLayoutParams(params);
   }
}
