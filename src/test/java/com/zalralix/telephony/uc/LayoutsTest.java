/*
 * Inflates each layout whose XML lies under src/main/res/layout, measures it to exactly 480 by 800
 * and lays it out. Every failure is collected instead of stopping at the first, so one run lists
 * them all. A custom Factory2 intercepts <fragment> tags, checks that the named class is a support
 * Fragment and returns a plain FrameLayout in its place; all other tags fall through to normal
 * inflation. isMerge peeks at the root tag because a <merge> layout can only be inflated into a
 * parent.
 */
package com.zalralix.telephony.uc;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Inflates every layout of res/layout once and lays it out on a phone-sized screen: a tag naming a
 * missing view class, a view lacking its XML constructor, a <fragment> naming no support Fragment,
 * or a CircledUserLayout whose children are of the wrong types fails it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {

    @Test
    public void everyLayoutInflatesAndLaysOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.setTheme(R.style.AppTheme);
        // The inflater is cloned so that setting the factory leaves the context's shared inflater
        // alone; a LayoutInflater accepts a factory only once.
        LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
        // <fragment> tags are only checked for their class here; their fragments are not run.
        inflater.setFactory2(new LayoutInflater.Factory2() {
            public View onCreateView(View parent, String name, Context ctx, AttributeSet attrs) {
                // The parent-less form does the work; its null return lets the inflater create
                // every non-fragment view itself.
                return onCreateView(name, ctx, attrs);
            }

            public View onCreateView(String name, Context ctx, AttributeSet attrs) {
                if (!"fragment".equals(name)) {
                    return null;
                }
                // The class comes from android:name, else from the bare class attribute; if both
                // are missing, Class.forName gets null and throws, which is recorded as this
                // layout's failure.
                String cls = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "name");
                try {
                    if (!Fragment.class.isAssignableFrom(Class.forName(cls == null ? attrs.getAttributeValue(null, "class") : cls))) {
                        throw new IllegalStateException(cls + " is not a support Fragment");
                    }
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException("no fragment class " + cls, e);
                }
                // A FrameLayout built from the tag's attributes takes the fragment's place, so its
                // id and layout params still apply during layout.
                return new FrameLayout(ctx, attrs);
            }
        });

        List<String> failures = new ArrayList<String>();
        int count = 0;
        for (Field field : R.layout.class.getFields()) {
            // R.layout also lists layouts from libraries, so only those with an XML file in this
            // module are checked; the path is relative, so the test must run from the module
            // folder.
            if (!new File("src/main/res/layout/" + field.getName() + ".xml").exists()) {
                continue; // a library's layout
            }
            count++;
            int id = field.getInt(null);
            try {
                ViewGroup parent = new FrameLayout(context);
                // A <merge> root must be attached, and inflate then returns the parent; other
                // layouts are inflated detached and return their own root.
                View root = isMerge(context, id) ? inflater.inflate(id, parent, true) : inflater.inflate(id, parent, false);
                root.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
                root.layout(0, 0, 480, 800);
            } catch (Throwable t) {
                // The deepest cause is kept because inflation wraps the real error, such as a
                // missing class or constructor, in layers of InflateException.
                Throwable cause = t;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failures.add(field.getName() + ": " + cause);
            }
        }
        // Guards against the loop passing while checking nothing, for example when run from
        // another folder where no file path matches.
        assertTrue("layouts found: " + count, count >= 76);
        assertTrue(failures.size() + " layouts fail:\n" + join(failures), failures.isEmpty());
    }

    private static boolean isMerge(Context context, int id) throws Exception {
        XmlResourceParser parser = context.getResources().getLayout(id);
        try {
            // Skips the document start and any text until the first element, which is the layout's
            // root tag; the parser is closed either way.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            return "merge".equals(parser.getName());
        } finally {
            parser.close();
        }
    }

    private static String join(List<String> lines) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
