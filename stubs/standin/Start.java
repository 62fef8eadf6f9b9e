// The program's start in its host, Robolectric: `mvn -B test -Dtest=Start`. Two heart-rate
// sensors and one advertising sensor are in range; the app runs for a while as it does on start,
// then the texts on screen are printed and a screenshot is written to target/screen.png.
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BleSensor first = new BleSensor("ECG-HR 1", "00:11:22:33:44:01");
        BleSensor second = new BleSensor("PPG-HR 2", "00:11:22:33:44:02");
        BleSensor group = new BleSensor("ECG-G 3", "00:11:22:33:44:03");
        group.advertised.put(BleSensor.ADV_HR, 76);
        group.advertised.put(BleSensor.ADV_SQ, 90);
        Activity activity = AppHost.start(first, second, group).get();
        AppHost.run(5000);

        View screen = activity.getWindow().getDecorView();
        print(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
