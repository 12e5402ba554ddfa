package no.syrolin.commodity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start, with Robolectric as the host: the stand-in backend on a free port, MainActivity
 * launched as the manifest makes it, a few seconds of polling, then the rows it shows and a
 * screenshot in target/start.png. Run it with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @After
    public void tearDown() {
        TestHost.closeAll();
    }

    @Test
    public void start() throws Exception {
        TestHost.useBackend();
        MainActivity activity = TestHost.launch();
        long end = System.currentTimeMillis() + 5000;
        // Five seconds lets the first load finish and at least one poll run.
        TestHost.waitFor(() -> System.currentTimeMillis() > end);

        ListView list = activity.findViewById(R.id.lwQuotes);
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Name, price and change columns, e.g. "WTI Crude Oil" then "85.20" then "1.20
            // (1.43%)".
            System.out.printf("%-18s %10s  %s%n",
                    ((TextView) row.findViewById(R.id.txtRowName)).getText(),
                    ((TextView) row.findViewById(R.id.txtRowPrice)).getText(),
                    ((TextView) row.findViewById(R.id.txtRowChange)).getText());
        }

        View decor = activity.getWindow().getDecorView();
        // Sized to the laid-out window, so the whole screen is drawn.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }
}
