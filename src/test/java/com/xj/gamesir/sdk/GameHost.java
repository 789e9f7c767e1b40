package com.xj.gamesir.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.xj.gamesir.sdk.floatwindow.FloatWindowConfig;
import com.xj.gamesir.sdk.floatwindow.FloatWindowService;
import com.xj.gamesir.sdk.floatwindow.MyWindowManager;
import com.xj.gamesir.sdk.receiver.CodeReceiverHelper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

/** The game's part in the SDK tests: an activity hosting InputInterceptor, its pads, and what it heard. */
public class GameHost implements IGameSirEventListener {

    /**
     * Built with the host, so a test's field initializer already gets a started activity.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final List<String> buttons = new ArrayList<String>();
    public ButtonEvent lastButton;
    public final List<AxisEvent> axes = new ArrayList<AxisEvent>();
    public final List<String> composites = new ArrayList<String>();
    public InputInterceptor sdk;
    private final SparseArray<InputDevice> pads = new SparseArray<InputDevice>();

    /** The SDK's statics outlive a test (one sandbox per run): pressed masks, first-report flags, pad indices, flags. */
    public static void resetStatics() throws Exception {
        // 2 is the mode InputInterceptorTest treats as Gamesir pads only.
        InputInterceptor.packageNameSupprotMode = 2;
        // Four slots, one for each pad index 1 to 4.
        staticField(InputInterceptor.class, "buttonStates").set(null, new int[4]);
        staticField(CodeReceiverHelper.class, "pressedMasks").set(null, new int[4]);
        staticField(CodeReceiverHelper.class, "initFlags").set(null, new int[4]);
        staticField(GamesirIndex.class, "indices").set(null, new SparseIntArray());
        InputInterceptor.SetDebug(false);
        FloatWindowConfig.setRecommendHID(false);
        MyWindowManager.isUSBConnnected = MyWindowManager.isHIDConnnected = MyWindowManager.isBLEConnnected = false;
        MyWindowManager.conn_dev_name = "";
    }

    /**
     * The statics are private. A renamed field fails here with NoSuchFieldException.
     */
    private static Field staticField(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Starts the SDK as a game's activity does (a previous one is destroyed first), in the given
     * support mode, stored with a config fetched a minute ago so that no request is made.
     */
    public InputInterceptor start(int mode) {
        if (sdk != null) {
            // The old interceptor is destroyed before the new one's onResume.
            sdk.OnDestory();
        }
        // A lastTime 60000 ms (one minute) old is inside the one-hour cache that SupportConfigTest
        // checks. With isFirst false, the stored mode is used and no request is sent.
        activity.getSharedPreferences("gamesir_config", 0).edit().putBoolean("gamesir_isFirst", false)
                .putLong("gamesir_lastTime", System.currentTimeMillis() - 60000).putInt("gamesir_forbidden", mode).commit();
        // onResume binds FloatWindowService; without its binder the connection callback fails.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, FloatWindowService.class),
                Robolectric.buildService(FloatWindowService.class).get().onBind(null));
        sdk = new InputInterceptor(activity, this);
        sdk.onResume();
        // Lets posted work, such as the service connection callback, run before any input is
        // dispatched.
        idle();
        return sdk;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plugs (or replaces) the input device with this id. */
    public void plug(int id, String name, int productId, int vendorId) {
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed(name);
        shadowOf(pad).setProductId(productId);
        shadowOf(pad).setVendorId(vendorId);
        // put replaces an earlier pad of this id. The SDK may still hold its first answer for the
        // id.
        pads.put(id, pad);
    }

    public <E extends InputEvent> E from(int id, E event) {
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(pads.get(id));
        return event;
    }

    public boolean key(int id, int action, int keyCode) {
        // The id is also the event's deviceId. Repeat count and meta state are 0.
        return sdk.dispatchKeyEvent(from(id, new KeyEvent(0, 0, action, keyCode, 0, 0, id, 0)));
    }

    /** Presses the keys in turn, then lets them go in reverse. */
    public void chord(int id, int... keyCodes) {
        for (int keyCode : keyCodes) {
            key(id, KeyEvent.ACTION_DOWN, keyCode);
        }
        // Released in reverse: A, B gives A down, B down, B up, A up.
        for (int i = keyCodes.length - 1; i >= 0; i--) {
            key(id, KeyEvent.ACTION_UP, keyCodes[i]);
        }
    }

    /** A motion event of the device with this id, with axis/value pairs. */
    public boolean motion(int id, int action, float... axisValues) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        // Pairs of (axis, value), e.g. AXIS_X, 0.5f. The axis is cast back from float, and an odd
        // count throws.
        for (int i = 0; i < axisValues.length; i += 2) {
            coords.setAxisValue((int) axisValues[i], axisValues[i + 1]);
        }
        // One pointer, sourced as a joystick, so the SDK takes it as pad motion.
        return sdk.dispatchGenericMotionEvent(from(id, MotionEvent.obtain(0, 0, action, 1,
                new MotionEvent.PointerProperties[] {properties}, new MotionEvent.PointerCoords[] {coords},
                0, 0, 1, 1, id, 0, InputDevice.SOURCE_JOYSTICK, 0)));
    }

    /** Button events heard, as "keyCode/action/pad", then forgotten. */
    public String heardButtons() {
        return drain(buttons);
    }

    /** Composite events heard, as "name/action/pad", then forgotten. */
    public String heardComposites() {
        return drain(composites);
    }

    private static String drain(List<String> heard) {
        // An empty list gives "".
        String text = String.join(" ", heard);
        heard.clear();
        return text;
    }

    @Override
    public void onGamesirButtonEvent(ButtonEvent event) {
        // Read at once: the SPP/BLE path hands the same ButtonEvent over for every key of a report.
        lastButton = event;
        buttons.add(event.getKeyCode() + "/" + event.getAction() + "/" + event.getGamepadIndex());
    }

    @Override
    public void onGamesirAxisEvent(AxisEvent event) {
        axes.add(event);
    }

    @Override
    public void onGamesirCompositeButtonEvent(CompositeButtonEvent event) {
        composites.add(event.getCompositeName() + "/" + event.getAction() + "/" + event.getGamepadIndex());
    }
}
