/*
 * Finds every generated binding class by listing the folder that holds ActivityMainBinding.class
 * on the test classpath. It then calls each class's static inflate by reflection under the app
 * theme, and gathers the failures so one run reports every broken layout. The plain Application
 * keeps the app's own startup out of the test.
 */
package com.zalberio.nfghddfg.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewbinding.ViewBinding;

import com.zalberio.nfghddfg.R;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Every binding class inflates its layout: a missing or mistyped view fails bind(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BindingInflateTest {
    @Test
    public void everyBindingInflatesItsLayout() throws Exception {
        ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(ctx);
        // Converting the resource URI to a File works only when the classes sit in a directory,
        // not in a jar.
        String[] names = new File(getClass().getClassLoader()
                .getResource("com/zalberio/nfghddfg/databinding/ActivityMainBinding.class").toURI()).getParentFile().list();
        List<String> failed = new ArrayList<>();
        int count = 0;
        for (String n : names) {
            // Nested classes such as FooBinding$1.class do not match this ending and are skipped.
            if (!n.endsWith("Binding.class")) continue;
            Class<?> c = Class.forName("com.zalberio.nfghddfg.databinding." + n.replace(".class", ""));
            Method m = c.getMethod("inflate", LayoutInflater.class, ViewGroup.class, boolean.class);
            try {
                // A throwaway FrameLayout parent lets the root's layout params resolve, and false
                // keeps the root unattached.
                assertNotNull(((ViewBinding) m.invoke(null, inflater, new FrameLayout(ctx), false)).getRoot());
                count++;
            } catch (InvocationTargetException e) {
                // InvocationTargetException wraps whatever inflate threw, so its cause names the
                // inflation error.
                failed.add(c.getSimpleName() + ": " + e.getCause());
            }
        }
        assertTrue(String.join("\n", failed), failed.isEmpty());
        // Requiring more than 100 catches a listing that found few bindings, which would otherwise
        // pass with nothing checked.
        assertTrue(count > 100);
    }
}
