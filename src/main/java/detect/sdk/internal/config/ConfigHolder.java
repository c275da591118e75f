/*
 * Holds static state shared across the detect flow: the base SDK configuration, the detect
 * callback and an optional custom rotate drawable. mergePageConfig builds a page-specific
 * configuration by overlaying a page's set values onto a copy of the base config, pairing
 * PageConfig getters with SDKConfig setters by name through reflection.
 */
package detect.sdk.internal.config;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.miterio.cgimagerecognitionsdk.model.PageConfig;
import com.miterio.cgimagerecognitionsdk.model.SDKConfig;
import com.miterio.cgimagerecognitionsdk.sdk.DetectCallBack;
import com.miterio.loggercore.CGLogger;

import java.lang.reflect.Method;

import recognition.view.util.ViewUtils;

public class ConfigHolder {
    public static SDKConfig sdkConfig;
    public static DetectCallBack callBack;
    public static Drawable rotateDrawable;

    static {
        // Gives sdkConfig a default instance, so code that reads it before any config is loaded
        // sees defaults instead of null.
        sdkConfig = new SDKConfig();
    }

    public static SDKConfig mergePageConfig(PageConfig pageConfig) {
        // copy every value set in pageConfig (not -999 and not null) onto a copy of the sdk config
        SDKConfig newSDKConfig = new SDKConfig(sdkConfig);
        // Only methods declared on PageConfig itself are walked. Getters whose name contains
        // "Index" are skipped, so the page's own index is never copied onto the SDK config.
        for (Method m : pageConfig.getClass().getDeclaredMethods()) {
            try {
                if (m.getName().startsWith("get") && !m.getName().contains("Index")) {
                    // For Integer values, -999 means unset. For example, a getter returning 5 is
                    // copied through the setter taking the getter's return type, while -999 keeps
                    // the base value.
                    if (m.invoke(pageConfig) instanceof Integer) {
                        if ((int) m.invoke(pageConfig) != -999) {
                            Method setter = SDKConfig.class.getMethod(m.getName().replace("get", "set"), m.getReturnType());
                            setter.invoke(newSDKConfig, m.invoke(pageConfig));
                        }
                    } else if (m.invoke(pageConfig) != null) {
                        Method setter = SDKConfig.class.getMethod(m.getName().replace("get", "set"), m.getReturnType());
                        setter.invoke(newSDKConfig, m.invoke(pageConfig));
                    }
                }
            } catch (Exception e) {
                // A missing setter or a failed invoke is only logged, and the loop goes on with
                // the remaining getters.
                CGLogger.e("Update sdk from page fail: " + e.getMessage());
            }
        }
        return newSDKConfig;
    }

    public static void setRotateDrawable(Drawable rotateDrawable) {
        ConfigHolder.rotateDrawable = rotateDrawable;
    }

    public static Drawable getRotateDrawable(Activity activity) {
        // With no custom drawable set, this falls back to the packaged drawable named
        // rotate_smartphone_90, looked up by name.
        return rotateDrawable == null ? activity.getDrawable(ViewUtils.getResourceId(activity, "drawable", "rotate_smartphone_90")) : rotateDrawable;
    }

    public static void onDrawableChanged(Drawable drawable) {

    }
}
