package com.dorsafen.timetable;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Starts the app in Robolectric as a device would; not a test (no assertions, not in the default
 * run). `mvn -q test -Dtest=AppStart [-Dwidget.data=FILE]`: launches LaunchActivity with the
 * launcher's intent, prints the texts on screen and saves target/start/launch.png; with widget
 * data, also places the widget, renders its table through its service and saves widget.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private final File out = new File("target/start");

    @Test
    public void start() throws Exception {
        out.mkdirs();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity activity = Robolectric.buildActivity(LaunchActivity.class, launcher).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View screen = activity.getWindow().getDecorView();
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("launch screen", screen);
        Bitmap launch = picture(screen, screen.getHeight());
        if (dialog != null) {
            View over = dialog.getWindow().getDecorView();
            print("dialog", over);
            Canvas canvas = new Canvas(launch);
            canvas.translate((screen.getWidth() - over.getWidth()) / 2f, (screen.getHeight() - over.getHeight()) / 2f);
            over.draw(canvas);
        }
        save(launch, "launch.png");

        String data = System.getProperty("widget.data");
        if (data == null) {
            return;
        }
        Host.writeWidgetData(JsonParser.parseString(Files.readString(Path.of(data))).getAsJsonObject());
        int id = Host.placeWidget();
        View widget = Host.widgetView(id);
        View table = Host.renderTable(Host.tableIntent(id), new FrameLayout(activity));
        print("widget", widget);
        print("widget table", table);
        // The launcher shows the table in the widget's list: draw it there.
        Bitmap picture = picture(widget, screen.getHeight());
        View list = widget.findViewById(R.id.table_body_container);
        Canvas canvas = new Canvas(picture);
        canvas.clipRect(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        canvas.translate(list.getLeft(), list.getTop());
        place(table, 0);
        table.draw(canvas);
        save(picture, "widget.png");
    }

    private static void print(String name, View view) {
        StringBuilder texts = new StringBuilder();
        Host.texts(view, texts);
        System.out.println("== " + name + " ==\n" + texts);
    }

    /** Lays out a view not yet placed at the screen's width and the given height (0: its own). */
    private static void place(View view, int height) {
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), height == 0
                    ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    : View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
    }

    private static Bitmap picture(View view, int height) {
        place(view, height);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void save(Bitmap bitmap, String name) throws Exception {
        File file = new File(out, name);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("saved " + file);
    }
}
