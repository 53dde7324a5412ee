package com.dorsafen.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.dorsafen.timetable.widget.TimeTableWidget;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What a device and its launcher do for the app in these runs: data, widgets, table services. */
public class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** WorkManager is process-wide, and each run here is a new app: it starts again with it. */
    public static void resetWorkManager() {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance();
        if (workManager != null) {
            workManager.getWorkDatabase().close();
        }
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        WorkManagerImpl.setDelegate(null);
    }

    /** Writes widget data where the JavaScript side writes it: keys to JSON strings, or ints. */
    public static void writeWidgetData(JsonObject data) {
        SharedPreferences.Editor editor = app().getSharedPreferences("group.com.dorsafen.Timetable", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, JsonElement> e : data.entrySet()) {
            if (e.getValue().isJsonPrimitive() && e.getValue().getAsJsonPrimitive().isNumber()) {
                editor.putInt(e.getKey(), e.getValue().getAsInt());
            } else {
                editor.putString(e.getKey(), e.getValue().toString());
            }
        }
        editor.commit();
    }

    /** Runs the action and what it posts, then waits for the widget update threads it started. */
    public static void andWait(Runnable action) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().matches("Thread-\\d+")) {
                thread.join(10000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static int placeWidget() throws InterruptedException {
        int[] id = new int[1];
        andWait(() -> id[0] = shadowOf(AppWidgetManager.getInstance(app()))
                .createWidget(TimeTableWidget.class, R.layout.time_table_widget));
        return id[0];
    }

    public static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** The intent the widget last gave its table list (setRemoteAdapter), as a launcher reads it. */
    public static Intent tableIntent(int id) {
        Map<?, ?> widgets = ReflectionHelpers.getField(shadowOf(AppWidgetManager.getInstance(app())), "widgetInfos");
        RemoteViews views = ReflectionHelpers.getField(widgets.get(id), "lastRemoteViews");
        for (Object action : (List<?>) ReflectionHelpers.getField(views, "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                return ReflectionHelpers.getField(action, "mIntent");
            }
        }
        return null;
    }

    /**
     * Renders a table as a launcher does: the service's factory, then its one row applied as a
     * collection item; given the widget's list as parent, the row stands in it.
     */
    public static View renderTable(Intent intent, ViewGroup parent) throws Exception {
        Class<? extends RemoteViewsService> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(RemoteViewsService.class);
        RemoteViewsService service = Robolectric.buildService(cls, intent).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(intent);
        factory.onCreate();
        factory.onDataSetChanged();
        RemoteViews row = factory.getViewAt(0);
        row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        View view = row.apply(app(), parent);
        if (parent instanceof ListView) {
            ((ListView) parent).setAdapter(new ArrayAdapter<String>(app(), 0, new String[] {""}) {
                @Override
                public View getView(int position, View convertView, ViewGroup list) {
                    return view;
                }
            });
            parent.measure(MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(4000, MeasureSpec.EXACTLY));
            parent.layout(0, 0, 720, 4000);
        }
        return view;
    }

    /** Every shown text under the view, in layout order. */
    public static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
