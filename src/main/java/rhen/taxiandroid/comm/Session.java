/*
 * Runs the driver app's link to the dispatch server as a foreground Android service that screens
 * reach through the static instance. All socket work goes through one single-threaded worker.
 * onWorker runs a job there and blocks the caller, async and later queue a job without waiting,
 * and request pairs a write with a PacketSlot that onPacket fills on the reader thread when a
 * packet of the awaited class arrives. connect, logIn and the login helpers run on that worker
 * after onStartCommand or reconnect, and dropLink wakes any waiting request so it fails at once.
 * Server pushes update the shared ClientState, stand list, offers and preferences. Screens are
 * started through the main-thread handler, with state changes routed through frmTemp.
 */
package rhen.taxiandroid.comm;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.gps.meter.TripMeter;
import com.google.firebase.iid.FirebaseInstanceId;
import app.model.TripTracker;
import lime.taxi.driver.id191.R;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import rhen.taxiandroid.ngui.TaxiApplication;
import rhen.taxiandroid.ngui.frmAuth;
import rhen.taxiandroid.ngui.frmConnecting;
import rhen.taxiandroid.ngui.frmMessage;
import rhen.taxiandroid.ngui.frmOpenSmena;
import rhen.taxiandroid.ngui.frmOrderPredlag;
import rhen.taxiandroid.ngui.frmReservOrderPredlag;
import rhen.taxiandroid.ngui.frmTemp;
import rhen.taxiandroid.ngui.frmToMainForm;
import rhen.taxiandroid.protocol.*;
import rhen.taxiandroid.system.AppSettings;
import rhen.taxiandroid.system.ClientStateDatabase;
import rhen.taxiandroid.system.EventDbHelper;
import rhen.taxiandroid.system.EventLogSender;
import rhen.taxiandroid.system.MetricaTracker;
import rhen.taxiandroid.system.ServerClock;
import rhen.taxiandroid.system.SoundPlayer;
import rhen.taxiandroid.system.logdb.LogConfigurator;
import rhen.taxiandroid.system.tariffparse.InstalledPackageFinder;

/**
 * The service that holds the link to the dispatch server: it connects, logs the driver in, keeps
 * the client state and routes it to a screen, and sends every request of the screens.
 * Requests are sent and their replies awaited on the session's own thread (worker); a screen that
 * calls a request waits for its result. Replies carry no id, so one request is in flight at a
 * time and its reply is the next packet of the expected class. Pushes from the server arrive on
 * the connection's reader thread; screens are opened through the main-thread handler.
 */
public class Session extends Service implements EventListener {

    /** Connection states; 3 is online (EchoThread, EventLogSender and TripSender work only then). */
    public static final int STATE_STOPPED = 0, STATE_WAITING = 1, STATE_CONNECTING = 2, STATE_ONLINE = 3;
    /** SoundPlayer status while the free order list is open. */
    private static final int STATUS_FREE_LIST = 1;

    /**
     * Set in onCreate and not cleared in onDestroy; volatile so a screen on another thread sees
     * the assignment.
     */
    private static volatile Session instance;

    /**
     * Returns null until the first onCreate has run.
     */
    public static Session getInstance() {
        return instance;
    }

    /** The driver's current state as the server last sent it, plus the local sub-state of an order. */
    public static class ClientState {
        /**
         * state starts at -1 until restoreState or the server fills it. While on an order,
         * subState holds the local order progress (confirm, in place, taximeter); otherwise
         * applyClientState copies statePhotoOsmotr into it.
         */
        private int state = -1, statePhotoOsmotr, subState, gradeDynKoef;
        private String message = "", photoDelayNote = "";
        private boolean hasNotCompleteOrder;
        private double dynKoef;
        /**
         * Starts as the null-object record, so isOnOrder, sendEvent and cancelOrder read its idx
         * without a null check.
         */
        private OrderRecord orderRecord = OrderRecord.Companion.getNullOrderRecord();
        private ShiftPeriod shiftPeriod;
        /**
         * applyOrder dispatches to these listeners on the main looper, so they may touch views.
         */
        private final Listeners<OrderRecord> orderListeners = new Listeners<>();

        public int getState() { return state; }
        public void setState(int state) { this.state = state; }
        public int getStatePhotoOsmotr() { return statePhotoOsmotr; }
        public void setStatePhotoOsmotr(int v) { statePhotoOsmotr = v; }
        public int getSubState() { return subState; }
        public void setSubState(int subState) { this.subState = subState; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public boolean getHasNotCompleteOrder() { return hasNotCompleteOrder; }
        public void setHasNotCompleteOrder(boolean v) { hasNotCompleteOrder = v; }
        public double getDynKoef() { return dynKoef; }
        public void setDynKoef(double v) { dynKoef = v; }
        public int getGradeDynKoef() { return gradeDynKoef; }
        public void setGradeDynKoef(int v) { gradeDynKoef = v; }
        public String getPhotoDelayNote() { return photoDelayNote; }
        public void setPhotoDelayNote(String v) { photoDelayNote = v; }
        public OrderRecord getOrderRecord() { return orderRecord; }
        public void setOrderRecord(OrderRecord orderRecord) { this.orderRecord = orderRecord; }
        public ShiftPeriod getShiftPeriod() { return shiftPeriod; }
        public void setShiftPeriod(ShiftPeriod shiftPeriod) { this.shiftPeriod = shiftPeriod; }

        /** Called with the new order record whenever the server updates the current order. */
        public Listeners<OrderRecord> orderListeners() { return orderListeners; }

        /**
         * Either test is enough: a state other than CLIENT_STATE_ORDER still counts as on an order
         * while the held record has a non-zero idx.
         */
        public boolean isOnOrder() {
            return state == PacketClientStateChangedRequest.CLIENT_STATE_ORDER || orderRecord.getIdx() != 0;
        }

        @Override
        public String toString() {
            // Lists only the state pair, the inspection state, the order idx and the message, for
            // log lines.
            return "ClientState{state=" + state + ", subState=" + subState + ", statePhotoOsmotr=" + statePhotoOsmotr
                    + ", order=" + orderRecord.getIdx() + ", message=" + message + "}";
        }
    }

    /** While the free order list is open the new-order sound plays even when it is switched off. */
    public class FreeOrderState {
        /**
         * applyStoyans passes the same STATUS_FREE_LIST value to playFree, which is how the open
         * list lets the new-order sound through; stop sets status 0.
         */
        public void start() { notifier().setStatus(STATUS_FREE_LIST); }

        public void stop() { notifier().setStatus(0); }
    }

    /** The order's trip on the taximeter: running from its start until it is stopped or costed. */
    public class ElectronicTrip {
        /**
         * Both fields are volatile so a write on one thread is seen on another.
         */
        private volatile boolean running;
        private volatile double cost;

        public void start() { running = true; cost = 0; }

        /**
         * The overlay removal is posted to the main handler, so stop may be called from any thread
         * while the window change itself happens on the main looper.
         */
        public void stop() { running = false; mainHandler.post(Session.this::dismissOverlay); }

        /**
         * The cost is stored before stop; stop does not reset it, so getCost keeps the final value
         * until the next start sets it back to 0.
         */
        public void updateCost(double cost) { this.cost = cost; stop(); }

        public boolean isRunning() { return running; }

        public double getCost() { return cost; }
    }

    /** The JPEGs of the last photo inspection sent, offered again at the next one. */
    public static class PhotoStorage {
        /**
         * A plain list with no locking; callers share it by reference through photos().
         */
        private final List<byte[]> photos = new ArrayList<>();

        public List<byte[]> photos() { return photos; }
    }

    /**
     * Each of these four fields is final and set when the service object is created, before
     * onCreate.
     */
    private final Logger logger = LoggerFactory.getLogger(Session.class);
    /**
     * Used to start screens and dispatch order listeners, because the worker and reader threads
     * must not touch activities or views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so jobs run strictly in queue order and two requests never wait for replies at
     * the same time.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> new Thread(r, "Session"));
    /**
     * Captured by the first job queued in onCreate so onWorker can tell that it is already on the
     * worker.
     */
    private volatile Thread workerThread;

    /**
     * prefs through connection are set once in onCreate; echoThread is replaced on every
     * successful connect.
     */
    private AppSettings prefs;
    private MetricaTracker tracker;
    private TripMeter gpsMeter;
    private ClientStateDatabase stateDatabase;
    private EventDbHelper eventDatabase;
    private EventLogSender eventLogSender;
    private TcpConnection connection;
    private EchoThread echoThread;

    /**
     * Mutations of clientState synchronize on the object itself, in applyClientState, applyOrder,
     * storeState and finishOrder, so each database save sees a consistent record.
     */
    private final ClientState clientState = new ClientState();
    private final PendingStateHolder pendingState = new PendingStateHolder();
    /**
     * Copy-on-write because the reader and worker threads add messages while frmMessage reads the
     * list on the main thread.
     */
    private final List<ServerMessage> messages = new CopyOnWriteArrayList<>();
    private final FreeOrderState freeOrderState = new FreeOrderState();
    private final ElectronicTrip electronicTrip = new ElectronicTrip();
    private final PhotoStorage photoStorage = new PhotoStorage();

    /**
     * Read from every thread; write, onWorker, request and reconnect all test it against
     * STATE_ONLINE.
     */
    private volatile int state = STATE_STOPPED;
    /**
     * active is set by onStartCommand and cleared by shutdown and onDestroy, which stops further
     * connect retries. routeOnNextState forces the first client state after a start to open a
     * screen even if it matches the restored one. awaitingSelection makes logIn reopen frmAuth
     * instead of creating a session.
     */
    private volatile boolean active, loggedIn, routeOnNextState, awaitingSelection;
    /**
     * Incremented and reset only on the worker; volatile so connectAttempts() reads a current
     * value from other threads.
     */
    private volatile int connectAttempts;
    /**
     * lastReadTime is refreshed by every packet in onPacket and lastSendTime by every successful
     * write, and both are reset when a link comes up.
     */
    private volatile long lastSendTime, lastReadTime;
    /**
     * The slot of the request in flight, or null. The worker sets and clears it, and onPacket and
     * dropLink read it from other threads.
     */
    private volatile PacketSlot<?> pendingReply;

    /**
     * Filled from every create-session reply, refused ones included, so frmAuth can offer the
     * choice; empty before the first one.
     */
    private List<VehicleInfo> vehicles = Collections.emptyList();
    private List<DriverInfo> drivers = Collections.emptyList();
    private List<String> trackedApps = Collections.emptyList();
    /**
     * Set by the auth screen through saveAuthData; logIn reuses its vehicle, driver and pin after
     * a reconnect.
     */
    private frmAuth.AuthData authData;

    private AppSettings.IncompatibleProgram blockingApp;
    /**
     * Null until the first PacketPrefsCommon arrives; fiscalMode and registerFcmToken test for
     * that.
     */
    private PacketPrefsCommon serverPrefs;
    /**
     * An empty response, so getStoyanList, freeOrderCount and the district lookups work before the
     * server's first stand list.
     */
    private PacketStoyanFullResponse stoyanResponse = new PacketStoyanFullResponse(new ArrayList<>(), false, -1, 0,
            new ArrayList<>(), new ArrayList<>(), 0);
    /**
     * The last offer pushed by the server, read by the offer screens through getPredlagRequest.
     */
    private PacketPredlagRequest predlagRequest;
    /**
     * Orders picked on screens: currentOrder by selectFreeOrder, historyOrder by selectOrder,
     * reservOrder by selectReserveOrder.
     */
    private OrderRecord currentOrder, historyOrder, reservOrder;
    /**
     * The last successful answers, returned again when a later request finds no link; null if none
     * has arrived.
     */
    private PacketClientStateAddInfoPhotoOsmotrResponse addInfoPhoto;
    private PacketClientStateAddInfoCreditResponse addInfoCredit;

    /**
     * overlay is non-null exactly while the window is added. The text, colour and logo are kept
     * even while it is hidden, so the next showOverlayIfNeeded shows the latest values.
     */
    private LinearLayout overlay;
    private String overlayText = "";
    private int overlayColor;
    private Bitmap overlayLogo;

    // ---------------------------------------------------------------- service lifecycle

    @Override
    public void onCreate() {
        // prefs and tracker are taken from the application before anything below uses them.
        super.onCreate();
        TaxiApplication app = TaxiApplication.Companion.getApplication();
        prefs = app.getPrefs();
        tracker = app.getTracker();
        // Published before the helpers below are built, which receive this service as their
        // context.
        instance = this;
        prefs.setSession(this);
        // Queued first on the single-thread worker, so every job submitted afterwards runs after
        // workerThread is known.
        worker.execute(() -> workerThread = Thread.currentThread());
        stateDatabase = new ClientStateDatabase(this);
        // The last saved state is loaded before any connect, so routing and isOnOrder have a value
        // while offline.
        stateDatabase.restoreState(clientState);
        eventDatabase = new EventDbHelper(this);
        eventLogSender = new EventLogSender(this);
        gpsMeter = new TripMeter(this);
        // A trip saved earlier is loaded back into the meter.
        gpsMeter.loadSavedTrip();
        // The connection reports packets and errors back through this service's EventListener
        // methods, onPacket and onError.
        connection = new TcpConnection(this, prefs);
        // Notification.Builder with a channel id needs API 26 or newer; the channel id comes from
        // a string resource.
        Notification notification = new Notification.Builder(this, getString(R.string.notification_channel_indicator_id))
                .setSmallIcon(R.drawable.gprs_on)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.channel_indicator_description))
                .setOngoing(true)
                .build();
        // Keeps the service in the foreground under notification id 1 with the ongoing
        // notification built above.
        startForeground(1, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can arrive many times; the active flag makes only the first open
        // frmConnecting and queue a connect until shutdown or destroy clears it.
        if (!active) {
            active = true;
            routeOnNextState = true;
            // A service context needs FLAG_ACTIVITY_NEW_TASK to start an activity.
            startActivity(new Intent(this, frmConnecting.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            worker.execute(this::connect);
        }
        // START_STICKY asks the system to recreate the service after it is killed; the intent is
        // not read here, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // active is cleared first, so a connect or retry that runs afterwards returns at its first
        // check.
        active = false;
        dropLink();
        // Set after dropLink, which itself leaves the state at STATE_WAITING.
        state = STATE_STOPPED;
        // shutdownNow drops queued jobs and interrupts the running one; later skips queuing from
        // then on.
        worker.shutdownNow();
        gpsMeter.dispose();
        // Service lifecycle callbacks run on the main thread, so the overlay is removed directly
        // rather than posted.
        dismissOverlay();
        stopForeground(true);
        // Every screen closes: frmTemp finishes on state -1. It reads this Session on the way, so the
        // Session stays the instance (and prefs.session) until the next one starts.
        closeAllActivities(-1, 0);
        super.onDestroy();
    }

    /** Ends the session: the link is closed and the service stops; notifyServer first says goodbye (do_Exit). */
    public void shutdown(boolean notifyServer) {
        // The goodbye goes through sendEvent, so if it cannot be sent it is stored for the next
        // login. stopSelf then leads to onDestroy.
        if (notifyServer) sendEvent(PacketClientEventRequest.DO_EXIT);
        active = false;
        stopSelf();
    }

    public AppSettings getPrefs() {
        return prefs;
    }

    public MetricaTracker getTracker() {
        return tracker;
    }

    public TripMeter getGpsMeter() {
        return gpsMeter;
    }

    /**
     * Looked up from the application on every call rather than cached.
     */
    public SoundPlayer notifier() {
        return TaxiApplication.Companion.getApplication().getSoundPlayer();
    }

    // ---------------------------------------------------------------- the link

    public int getState() {
        return state;
    }

    /** Online and logged in. */
    public boolean isConnected() {
        // Both are needed: the link can be up while login is still pending or was refused.
        return state == STATE_ONLINE && loggedIn;
    }

    /** Connection attempts since the link was last up. */
    public int connectAttempts() {
        return connectAttempts;
    }

    public long getTimeSinceLastSend() {
        // Milliseconds since the last successful write; connect also marks it, so a fresh link
        // reads near zero.
        return System.currentTimeMillis() - lastSendTime;
    }

    public void markSendTime() {
        lastSendTime = System.currentTimeMillis();
    }

    public long getTimeSinceLastRead() {
        // Milliseconds since any packet arrived, echo responses included.
        return System.currentTimeMillis() - lastReadTime;
    }

    public void sendEcho() {
        // Sent with post, so while offline it just returns false, and the result is ignored here.
        post(new PacketEchoRequest());
    }

    /** Drops the link and connects again (EchoThread after a read timeout, or a receive error). */
    public void reconnect() {
        // Only an active, online link is dropped. The first of several reports about the same
        // drop, such as a read error and an echo timeout, moves the state to waiting, and the rest
        // return here, so one connect is queued.
        if (!active || state != STATE_ONLINE) return;
        logger.debug("reconnect");
        dropLink();
        tracker.reportReconnect();
        // Called on the worker itself, as from connect, this runs after the current job finishes.
        worker.execute(this::connect);
    }

    private void dropLink() {
        // The state changes before the waiting request is woken, so its wait loop sees the link is
        // no longer online and gives up at once.
        state = STATE_WAITING;
        loggedIn = false;
        // Read once into a local because the worker may clear pendingReply concurrently; notifyAll
        // needs the slot's lock held.
        PacketSlot<?> slot = pendingReply;
        if (slot != null) synchronized (slot.getLock()) {
            slot.getLock().notifyAll();
        }
        // Null before the first successful connect.
        if (echoThread != null) echoThread.stopLoop();
        connection.close();
    }

    /** One connection attempt on the worker; a failed one schedules the next after retryDelay. */
    private void connect() {
        // Returns if the service is stopping or another queued connect already brought the link
        // up.
        if (!active || state == STATE_ONLINE) return;
        state = STATE_CONNECTING;
        // Counts this attempt before it is made; a success resets the count to 0.
        connectAttempts++;
        try {
            connection.connect();
        } catch (IOException e) {
            logger.debug("connect failed: " + e);
            state = STATE_WAITING;
            // The next try is scheduled rather than looped, so other jobs queued on the worker run
            // in the gap; retryDelay is in milliseconds.
            worker.schedule(this::connect, prefs.getRetryDelay(), TimeUnit.MILLISECONDS);
            return;
        }
        connectAttempts = 0;
        // Both times are reset so checks on time since last read or send start fresh on the new
        // link.
        lastReadTime = System.currentTimeMillis();
        markSendTime();
        // Must be online before logIn, because write refuses to send otherwise.
        state = STATE_ONLINE;
        // A new EchoThread for each link; dropLink stops the previous one.
        echoThread = new EchoThread(this);
        try {
            logIn();
        } catch (ConnectionLostException e) {
            logger.debug("login failed, reconnecting");
            // The state is still online here unless dropLink already ran, in which case reconnect
            // returns and the reconnect already under way carries on.
            reconnect();
        }
    }

    @Override
    public void onError(String message, Exception exception) {
        // Called by the connection on a read error; reconnect ignores it if the link is already
        // down.
        logger.debug("link error: " + message + " " + exception);
        reconnect();
    }

    /** Sends on the worker; true once written. */
    private boolean post(Packet packet) {
        // For sends that expect no reply; a lost link gives false instead of an exception.
        try {
            return onWorker(() -> {
                write(packet);
                return true;
            });
        } catch (ConnectionLostException e) {
            return false;
        }
    }

    private void write(Packet packet) throws ConnectionLostException {
        // Refuses to write when not online. An IOException becomes ConnectionLostException but
        // does not itself drop the link; onError and reconnect do that.
        if (state != STATE_ONLINE) throw new ConnectionLostException();
        try {
            connection.send(packet);
            markSendTime();
        } catch (IOException e) {
            logger.debug("send failed: " + e);
            throw new ConnectionLostException();
        }
    }

    /** Sends the request and waits (on the worker) for the reply of the given class. */
    @SuppressWarnings("unchecked")
    private <T extends Packet> T request(Packet packet, Class<T> replyClass) throws ConnectionLostException {
        // The slot is published before the write, so a reply that arrives on the reader thread
        // right after sending already finds it.
        return onWorker(() -> {
            PacketSlot<T> slot = new PacketSlot<>(replyClass);
            pendingReply = slot;
            try {
                write(packet);
                // The wait is bounded by connectTimeout, in milliseconds, counted from the moment
                // the request was written.
                long until = System.currentTimeMillis() + prefs.getConnectTimeout();
                synchronized (slot.getLock()) {
                    // The loop rechecks after each wake, so a spurious wakeup or an unrelated
                    // notify does not end the wait early. It ends on the reply, on a drop, or at
                    // the deadline.
                    while (!slot.getFlag() && state == STATE_ONLINE && System.currentTimeMillis() < until) {
                        // wait(0) would wait with no timeout, so at least 1 ms is used. If the
                        // remaining time is 0 or negative between the check and this call, it
                        // becomes wait(1).
                        slot.getLock().wait(Math.max(1, until - System.currentTimeMillis()));
                    }
                }
            } finally {
                // Cleared even when the write throws, so a reply that arrives late goes through
                // onPacket's normal dispatch rather than into a finished slot.
                pendingReply = null;
            }
            // A timeout or drop throws without closing the link; only the caller learns of it.
            if (!slot.getFlag()) {
                logger.debug("no reply " + replyClass.getSimpleName() + " to " + packet);
                throw new ConnectionLostException();
            }
            return slot.getPacket();
        });
    }

    /**
     * Like Callable but limited to these two checked exceptions; job::run converts to a Callable
     * for submit.
     */
    private interface Job<T> {
        T run() throws ConnectionLostException, InterruptedException;
    }

    /**
     * Runs job on the worker thread and waits for it; the UI thread never touches the socket.
     * Offline it fails at once rather than wait behind a connection attempt.
     */
    private <T> T onWorker(Job<T> job) throws ConnectionLostException {
        try {
            // Already on the worker, the job runs inline. Submitting it would queue it behind the
            // running job on the single thread and wait for itself forever.
            if (Thread.currentThread() == workerThread) return job.run();
            // While offline the caller fails at once instead of waiting behind a connect or retry
            // queued on the worker.
            if (state != STATE_ONLINE) throw new ConnectionLostException();
            Future<T> future = worker.submit(job::run);
            // Blocks the calling thread until the job ends, for a request up to the connect
            // timeout.
            return future.get();
        } catch (InterruptedException | java.util.concurrent.RejectedExecutionException e) {
            // An interrupted wait, or a worker already shut down by onDestroy, is reported as a
            // lost link.
            throw new ConnectionLostException();
        } catch (ExecutionException e) {
            // A ConnectionLostException thrown inside the job is passed on as is; any other
            // failure is rethrown unchecked with its cause.
            if (e.getCause() instanceof ConnectionLostException) throw (ConnectionLostException) e.getCause();
            throw new RuntimeException(e.getCause());
        }
    }

    /** Runs job on the worker without waiting; a lost link is shown as an error. */
    private void async(Job<?> job) {
        // Goes through later, so it returns at once. A lost link or an interrupt shows an error
        // message instead of reaching the caller.
        later(() -> {
            try {
                job.run();
            } catch (ConnectionLostException | InterruptedException e) {
                showError("Ошибка", "Нет связи с сервером");
            }
        });
    }

    /** Queues on the worker; the reader thread uses it so that it never waits for the worker. */
    private void later(Runnable runnable) {
        // Once onDestroy has shut the worker down, jobs are dropped here instead of execute
        // throwing RejectedExecutionException.
        if (!worker.isShutdown()) worker.execute(runnable);
    }

    public boolean sendAppPacket(PacketAppLogEventRequest packet) {
        // Sent without waiting for a reply; false when the link is down.
        return post(packet);
    }

    // ---------------------------------------------------------------- login

    private void logIn() throws ConnectionLostException {
        // An empty key means none is stored. A stored key is tried first, and a refusal clears it
        // inside sendLogin.
        if (!prefs.getSessionKey().isEmpty()) {
            PacketLoginResponse response = sendLogin(false);
            if (response.isSuccessful()) return;
        }
        // The driver is still choosing a vehicle and driver, so the choice screen is shown again
        // rather than logging in with the old one.
        if (awaitingSelection) {
            openAuth(PacketCreateSessionResponse.RETCODE_NEED_AUTH);
            return;
        }
        // Read once into a local because the auth screen can replace it; with no saved data,
        // vehicle and driver are 0 and the pin is empty.
        frmAuth.AuthData saved = authData;
        createSession(prefs.getCallSign(), prefs.getPassword(), saved == null ? 0 : saved.getVehicleId(),
                saved == null ? 0 : saved.getDriverId(), saved == null ? "" : saved.getPinCode());
    }

    private void createSession(int callSign, String password, int vehicleId, int driverId, String pin)
            throws ConnectionLostException {
        PacketCreateSessionResponse response = request(
                new PacketCreateSessionRequest(callSign, password, vehicleId, driverId, pin), PacketCreateSessionResponse.class);
        // The lists are stored before the retcode check, so frmAuth can offer them even after a
        // refusal.
        vehicles = response.getVehicles();
        drivers = response.getDrivers();
        trackedApps = response.getTrackedApps();
        // Any code other than RETCODE_OK is handed to frmAuth, which shows the matching form.
        if (response.getRetcode() != PacketCreateSessionResponse.RETCODE_OK) {
            openAuth(response.getRetcode());
            return;
        }
        // The new key is saved before logging in with it, so the next reconnect can reuse it.
        prefs.saveSessionKey(response.getSessionkey());
        PacketLoginResponse login = sendLogin(false);
        if (!login.isSuccessful()) showMessage("Вход", login.getMessage());
    }

    private void openAuth(int retcode) {
        startScreen(new Intent(this, frmAuth.class).putExtra("retcode", retcode));
    }

    /** PacketLoginRequest with the session key; a refused key is forgotten. */
    private PacketLoginResponse sendLogin(boolean openShift) throws ConnectionLostException {
        // trackedApps comes from the last create-session reply, empty before one; the installed
        // packages among them are reported with the login.
        PacketLoginResponse response = request(new PacketLoginRequest(prefs.getCallSign(), prefs.getFullVersion(), "nop",
                prefs.getSessionKey(), openShift, PacketFabric.PROTOCOL_VERSION,
                InstalledPackageFinder.INSTANCE.findInstalledPackages(trackedApps)), PacketLoginResponse.class);
        if (!response.isSuccessful()) {
            logger.debug("login refused: " + response.getMessage());
            // A refused key is cleared, so the next logIn creates a new session.
            prefs.saveSessionKey("");
            return response;
        }
        // Set only after a successful reply, and cleared again by dropLink.
        loggedIn = true;
        tracker.reportConnect();
        MetricaTracker.MetricaCompanion.updateUserProfile(this, prefs.getCallSign());
        // A closed shift opens frmOpenSmena with the server's message; the login itself still
        // counts as successful.
        if (response.isClosedSmena()) {
            startScreen(new Intent(this, frmOpenSmena.class).putExtra("message", response.getMessage()));
        }
        // An event that sendEvent stored while offline is written now. If the write fails, the
        // store is not cleared and the event waits for the next login.
        PacketClientEventRequest unsent = eventDatabase.loadEvent();
        if (unsent != null) {
            write(unsent);
            eventDatabase.clearEvents();
        }
        return response;
    }

    public List<VehicleInfo> vehicleList() {
        return vehicles;
    }

    public List<DriverInfo> driverList() {
        return drivers;
    }

    /** Creates the session for the chosen vehicle and driver and logs in; a refusal reopens frmAuth. */
    public void authorize(int callSign, String password, int vehicleId, int driverId, String pin)
            throws ConnectionLostException {
        // Cleared before the request, so a reconnect during it logs in normally instead of
        // reopening the choice.
        awaitingSelection = false;
        // Runs on the worker and blocks the caller; offline it throws at once. A refused create
        // reopens frmAuth from inside createSession.
        onWorker(() -> {
            createSession(callSign, password, vehicleId, driverId, pin);
            return null;
        });
    }

    public void saveAuthData(frmAuth.AuthData data) {
        authData = data;
    }

    public frmAuth.AuthData savedAuthData() {
        return authData;
    }

    /** frmAuth asks the driver to choose: until authorize, a reconnect shows the choice again instead of logging in. */
    public void onSelectionRequired() {
        // Read by logIn on the next connect.
        awaitingSelection = true;
    }

    public void openShift(boolean open) {
        // Logs in again with the key, with openShift set to the driver's choice. A refusal is
        // shown as a message, and a lost link as an error through async.
        async(() -> {
            PacketLoginResponse response = sendLogin(open);
            if (!response.isSuccessful()) showMessage("Смена", response.getMessage());
            return null;
        });
    }

    /** Registers the app's push token (21) under the sender id the server gives (98), when it is not the one sent last. */
    public void registerFcmToken() {
        // Needs the server prefs and a non-empty sender id; before the first PacketPrefsCommon
        // nothing happens.
        if (serverPrefs == null || serverPrefs.getFcmSernderId().isEmpty()) return;
        String sender = serverPrefs.getFcmSernderId();
        // Queued on the worker because getToken blocks while it fetches the token.
        later(() -> {
            try {
                String token = FirebaseInstanceId.getInstance(TaxiApplication.Companion.getOrInitFirebaseApp(sender)).getToken(sender, "FCM");
                // The token is saved only after it was sent, so a failed send is tried again on
                // the next call; an unchanged token is not sent.
                if (!token.equals(prefs.getFcmToken()) && post(new PacketFCMTokenRequest(token))) prefs.saveFcmToken(token);
            } catch (IOException e) {
                logger.debug("no push token: " + e);
            }
        });
    }

    // ---------------------------------------------------------------- packets from the server

    @Override
    public void onPacket(Packet packet) {
        // Runs on the connection's reader thread, and refreshes the read time for every packet,
        // echo responses included.
        lastReadTime = System.currentTimeMillis();
        // Read once because the worker clears pendingReply concurrently.
        PacketSlot<?> slot = pendingReply;
        // The reply is matched by class alone, so any packet of the awaited class is taken as the
        // answer.
        if (slot != null && slot.isPacketType(packet.getClass())) {
            // The packet and flag are set under the lock before notifyAll, so the waiting request
            // sees both when it wakes.
            synchronized (slot.getLock()) {
                ((PacketSlot<Packet>) slot).setPacket(packet);
                slot.setFlag(true);
                slot.getLock().notifyAll();
            }
            // A reply given to a waiting request is not dispatched to the handlers below.
            return;
        }
        if (packet instanceof PacketEchoRequest) {
            // Answered through later, so the reader thread does not block waiting for the worker.
            later(() -> post(new PacketEchoResponse()));
        } else if (packet instanceof PacketPrefsCommon) {
            applyServerPrefs((PacketPrefsCommon) packet);
        } else if (packet instanceof PacketClientStateChangedRequest) {
            applyClientState((PacketClientStateChangedRequest) packet);
        } else if (packet instanceof PacketStoyanFullResponse) {
            applyStoyans((PacketStoyanFullResponse) packet);
        } else if (packet instanceof PacketPredlagRequest) {
            applyOffer((PacketPredlagRequest) packet);
        } else if (packet instanceof PacketMessageToClient) {
            PacketMessageToClient m = (PacketMessageToClient) packet;
            // MESSAGE_ERROR plays the error sound; otherwise the message is shown for 10, and
            // MESSAGE_NOTIFY sets noDelay.
            if (m.getType() == PacketMessageToClient.MESSAGE_ERROR) showError(m.getCaption(), m.getMessage());
            else showMessage(10, m.getCaption(), m.getMessage(), m.getType() == PacketMessageToClient.MESSAGE_NOTIFY);
        } else if (packet instanceof PacketOrderInfo) {
            // Both order-info packets update the current order the same way.
            applyOrder(((PacketOrderInfo) packet).getOrderRecord());
        } else if (packet instanceof PacketOrderInfoAdd) {
            applyOrder(((PacketOrderInfoAdd) packet).getOrderRecord());
        } else if (!(packet instanceof PacketEchoResponse)) {
            logger.debug("unexpected packet " + packet);
        }
    }

    /**
     * Runs on the reader thread and copies each server setting into AppSettings, where the screens
     * read them.
     */
    private void applyServerPrefs(PacketPrefsCommon p) {
        serverPrefs = p;
        prefs.setStatusLabels(p.getMessageTempls());
        prefs.setIntervalSendGPS(p.getIntervalSendGPS());
        prefs.setTariffs(p.getTariffList());
        // Sets the base time of ServerClock from the server's date.
        ServerClock.INSTANCE.setBaseTime(p.getDateTimeServer().getTime());
        prefs.setLimDistEnableTax(p.getLimDistEnableTax());
        prefs.setAskRating(p.getAskRating());
        prefs.setIncompatiblePrograms(p.getIncompatiblePrgs());
        prefs.setMaxFinishRayonCnt(p.getMaxFinishRayonCnt());
        prefs.setShowFreeOrder_strict(p.getShowFreeOrder_strict());
        prefs.setPayByCardEnabled(p.isPayByCardEnabled());
        prefs.setServerUrl(p.getLimetaxiPath());
        prefs.setFreeOrderListShowDistance(p.getFreeOrderListShowDistance());
        prefs.setShowCostInOrderList(p.getShowCostInOrderList());
        prefs.setCallClientDirect(p.getCallClientDirect());
        prefs.setCurrency(p.getCurrency());
        prefs.setMeetOrder(p.isMeetOrder());
        prefs.setMeetOrderForAuto(p.isMeetOrderForAuto());
        prefs.setPredvarOrderForAuto(p.isPredvarOrderForAuto());
        prefs.setShowDynKoef(p.isShowDynKoef());
        prefs.setShowDynKoefDetail(p.isShowDynKoefDetail());
        prefs.setShowFeatures(p.isShowFeatures());
        prefs.setRestartSkipped(p.isNotRestartTaxometer());
        prefs.setDistricts(p.getAvailableDistrictsList());
        prefs.setStartTaxWaitType(p.getStartTaxWaitType());
        prefs.setShowClientLate(p.isShowClientLate());
        prefs.setTaxometerRemoveAfterNSec(p.getTaxometerRemoveAfterNSec());
        prefs.setBreakingnewsid(p.getBreakingnewsid());
        prefs.setTimeZoneOffset(p.getTimeZoneOffset());
        LogConfigurator log = LogConfigurator.Companion.getInstance();
        log.setLogLevel(p.getLogLevel());
        // An empty path leaves the log sender's earlier URL in place.
        if (!p.getLimetaxiPath().isEmpty()) log.setSendApiUrl(p.getLimetaxiPath());
    }

    private void applyClientState(PacketClientStateChangedRequest p) {
        ClientState cs = clientState;
        // The old state pair is captured before any field changes, for the routing check below.
        PendingState old = new PendingState(cs.getState(), cs.getSubState());
        // Worked out from the old state: true only if already on an order and the server sends the
        // same order idx.
        boolean sameOrder = cs.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER
                && cs.getOrderRecord().getIdx() == p.getOrderRecord().getIdx();
        // Same lock as storeState, applyOrder and finishOrder, so the saved record is never half
        // updated.
        synchronized (cs) {
            cs.setState(p.getState());
            cs.setStatePhotoOsmotr(p.getStatePhotoOsmotr());
            cs.setMessage(p.getMessage());
            cs.setHasNotCompleteOrder(p.isHasNotCompleteOrder());
            cs.setDynKoef(p.getDynKoef());
            cs.setGradeDynKoef(p.getGradeDynKoef());
            cs.setPhotoDelayNote(p.getPhotoDelayNote());
            cs.setOrderRecord(p.getOrderRecord());
            cs.setShiftPeriod(p.getShiftPeriod());
            if (p.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
                // Outside an order the sub-state mirrors the photo inspection state.
                cs.setSubState(p.getStatePhotoOsmotr());
            } else if (!sameOrder) {
                // A new order starts confirmed; arrival and the taximeter move it on locally.
                cs.setSubState(PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_CONFIRM);
                // For the same order the sub-state is kept, so local progress survives a resend.
                // For example, order 500 with the sub-state in place stays in place when the
                // server resends order 500, while order 501 starts again at ORDER_CONFIRM.
                later(() -> sendEvent(PacketClientEventRequest.DO_ORDERCONFIRM));
            }
            // Saved inside the lock, so a restart restores exactly this state.
            stateDatabase.saveState(cs);
        }
        // The server's state change is acknowledged from the worker, so the reader never waits.
        later(() -> post(new PacketClientStateChangedResponse(true, "")));
        // A screen opens only when the state pair changed, or once after start. A resend with an
        // identical pair opens nothing.
        if (routeOnNextState || !old.equals(new PendingState(cs.getState(), cs.getSubState()))) {
            routeOnNextState = false;
            openScreen(cs.getState(), cs.getSubState());
        }
    }

    private void applyStoyans(PacketStoyanFullResponse p) {
        // The free-order count before the new list replaces the old one.
        int before = freeOrderCount(stoyanResponse);
        stoyanResponse = p;
        // The sound plays only when the count rises: 2 to 3 plays it, 3 to 2 or 3 to 3 does not.
        if (freeOrderCount(p) > before) notifier().playFree(STATUS_FREE_LIST, prefs.getSoundFreeOrder());
    }

    private static int freeOrderCount(PacketStoyanFullResponse p) {
        // The first stand with idx -1 holds the free-order count; with none the count is 0.
        for (StoyanRecord s : p.getStoyanList()) if (s.getIdx() == -1) return s.getOrderCount();
        return 0;
    }

    private void applyOffer(PacketPredlagRequest p) {
        // Kept for the offer screens, and the order's waiting list goes into prefs before the
        // screen opens.
        predlagRequest = p;
        prefs.setWaitingList(p.getOrderRecord().getWaitingList());
        // The offer is acknowledged from the worker, before the screen starts.
        later(() -> post(new PacketPredlagRequestAcc()));
        // A reserve offer gets the preview siren and frmReservOrderPredlag; any other gets the
        // full siren and frmOrderPredlag.
        boolean predvar = PacketPredlagRequest.ACTION_PREDVARPREDLAG.equals(p.getAction());
        if (predvar) {
            tracker.reportPredvOrderPredlag();
            notifier().startSirenPreview();
        } else {
            tracker.reportOrderPredlag();
            notifier().startSiren();
        }
        startScreen(new Intent(this, predvar ? frmReservOrderPredlag.class : frmOrderPredlag.class).putExtra("freeorder", false));
    }

    private void applyOrder(OrderRecord order) {
        // Stored and saved under the clientState lock, like the other state writers.
        synchronized (clientState) {
            clientState.setOrderRecord(order);
            stateDatabase.saveState(clientState);
        }
        // Listeners are called on the main looper with the same record just stored.
        mainHandler.post(() -> clientState.orderListeners().dispatch(order));
    }

    // ---------------------------------------------------------------- client state and screens

    public ClientState getClientState() {
        return clientState;
    }

    public PendingStateHolder getPendingState() {
        return pendingState;
    }

    /** The state in force, which a screen outside the routing (the photo inspection) returns to when left. */
    public PendingState stateInfo() {
        // A new snapshot of the pair each call, so later changes do not alter it.
        return new PendingState(clientState.getState(), clientState.getSubState());
    }

    public AppSettings.IncompatibleProgram getBlockingApp() {
        return blockingApp;
    }

    public void setBlockingApp(AppSettings.IncompatibleProgram app) {
        blockingApp = app;
    }

    /** Stores a local state (negative ones are screens only) and routes to it. */
    public void setState(int state, int subState) {
        // Only non-negative states are saved; negative ones, such as the -2 that exitTaxometer
        // uses, just open a screen.
        if (state >= 0) storeState(state, subState);
        openScreen(state, subState);
    }

    /** Routes the current state again. */
    public void setState() {
        // Reopens the screen for the stored pair without changing it.
        openScreen(clientState.getState(), clientState.getSubState());
    }

    private void storeState(int state, int subState) {
        // State and sub-state change together and are saved at once, under the same lock as
        // applyClientState.
        synchronized (clientState) {
            clientState.setState(state);
            clientState.setSubState(subState);
            stateDatabase.saveState(clientState);
        }
    }

    /** frmTemp routes the state it is handed; a later state's frmTemp replaces an earlier one's screens. */
    public void openScreen(int state, int subState) {
        // CLEAR_TOP, with NEW_TASK added in startScreen, lets this frmTemp replace the screens
        // opened above an earlier one.
        startScreen(new Intent(this, frmTemp.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("stateclient", state).putExtra("substateclient", subState));
    }

    /** frmToMainForm opens frmTemp, which takes the pending state and opens its screen. */
    public void openMainForm() {
        // Routes to whatever pendingState holds, as set by closeAllActivities.
        startScreen(new Intent(this, frmToMainForm.class));
    }

    /** Drops every open screen and routes to the given state. */
    public void closeAllActivities(int state, int subState) {
        // The pending state is set before the screen starts, so frmTemp finds it; CLEAR_TASK with
        // NEW_TASK empties the task first.
        pendingState.setPendingState(new PendingState(state, subState));
        startScreen(new Intent(this, frmToMainForm.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /** After a theme change the screens are opened again under the new theme. */
    public void requestCloseCurrentActivity() {
        // Routes again to the stored state pair after the task is cleared.
        closeAllActivities(clientState.getState(), clientState.getSubState());
    }

    private void startScreen(Intent intent) {
        // Posted to the main looper. NEW_TASK is added because a service context has no task of
        // its own.
        mainHandler.post(() -> startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
    }

    /** The order is over: no order, state 0, back to the stands. */
    public void finishOrder() {
        // The record is replaced under the lock; setState(0, 0) then stores and routes the free
        // state.
        synchronized (clientState) {
            clientState.setOrderRecord(OrderRecord.Companion.getNullOrderRecord());
        }
        setState(0, 0);
    }

    /** Closes the refused reserve (151) and returns to the running taximeter. */
    public void exitTaxometer() {
        // The free state is stored, but screen -2 is opened directly, since openScreen stores
        // nothing.
        storeState(0, 0);
        openScreen(-2, 0);
    }

    // ---------------------------------------------------------------- messages

    public List<ServerMessage> getMessages() {
        return messages;
    }

    public void showMessage(int time, String caption, String message, boolean noDelay) {
        // Each message is appended and frmMessage is started; the message screen reads them from
        // getMessages.
        messages.add(new ServerMessage(time, caption, message, noDelay, 0));
        startScreen(new Intent(this, frmMessage.class));
    }

    public void showMessage(int time, String caption, String message) {
        // noDelay defaults to false.
        showMessage(time, caption, message, false);
    }

    public void showMessage(String caption, String message) {
        // Shown for 10, like server messages.
        showMessage(10, caption, message, false);
    }

    public void showError(String caption, String message) {
        // The error sound plays before the message is queued.
        notifier().playError();
        showMessage(caption, message);
    }

    /** PacketMessageToServer; pozivnoy -1 is the dispatcher, -2 an alarm. True once sent. */
    public boolean sendMessage(boolean forDispatcher, int pozivnoy, String text) {
        // Sent without a reply; false when the link is down.
        return post(new PacketMessageToServer(text, pozivnoy, forDispatcher));
    }

    public List<MessageRecord> messageHistory() {
        try {
            // Null rather than an empty list when the link is down, so the caller can tell no
            // answer from no messages.
            return request(new PacketListHistoryMessageRequest(), PacketListHistoryMessageResponse.class).getMessages();
        } catch (ConnectionLostException e) {
            return null;
        }
    }

    public void showEkipList(int stoyanIdx, String stoyanName) {
        async(() -> {
            // The reply is awaited on the worker; a lost link shows the error from async.
            List<Integer> ekips = request(new PacketEkipListOnStoyanRequest(stoyanIdx), PacketEkipListOnStoyanResponse.class).getEkips();
            StringBuilder text = new StringBuilder();
            // Crews are joined with a comma and a space: [12, 7] gives "12, 7". An empty list
            // shows the fallback text instead.
            for (Integer ekip : ekips) text.append(text.length() == 0 ? "" : ", ").append(ekip);
            tracker.reportShowEkipOnStoyan();
            showMessage(stoyanName, ekips.isEmpty() ? "Нет экипажей" : text.toString());
            return null;
        });
    }

    // ---------------------------------------------------------------- stands

    public PacketStoyanFullResponse getStoyanResponse() {
        return stoyanResponse;
    }

    /** The stands of the current district, its free-order tile (idx -1) among them; all while the district is unknown. */
    public List<StoyanRecord> getStoyanList() {
        // District -1 means unknown, in which case every stand is kept. A new list is built on
        // each call.
        int district = prefs.getCurrentDistrict().getIdx();
        List<StoyanRecord> result = new ArrayList<>();
        for (StoyanRecord s : stoyanResponse.getStoyanList()) {
            if (district == -1 || s.getIdxDistrict() == district) result.add(s);
        }
        return result;
    }

    /**
     * 0 when the current district has no entry.
     */
    public int getPredvarCount() {
        int district = prefs.getCurrentDistrict().getIdx();
        for (PredvarOrderCountRecord r : stoyanResponse.getPredvarOrderCountList()) {
            if (r.getIdxDistrict() == district) return r.getCount();
        }
        return 0;
    }

    /**
     * Boxed so that null can mean the district has no distance entry.
     */
    public Double getNearestOrderDistance() {
        int district = prefs.getCurrentDistrict().getIdx();
        for (FreeNearstOrderDistanceRecord r : stoyanResponse.getFreeNearestOrderDistanceList()) {
            if (r.getIdxDistrict() == district) return r.getDistance();
        }
        return null;
    }

    public void ekipCheckOn(int stoyanIdx) {
        // The tracker is told as soon as the request is queued, before the server answers.
        checkOnStoyan(new PacketEkipCheckOnStoyanRequest(stoyanIdx, true));
        tracker.reportCheckOnStoyan();
    }

    public void checkOutOfStoyan() {
        // Uses the current stand id from the last stand list received.
        checkOnStoyan(new PacketEkipCheckOnStoyanRequest(stoyanResponse.getCurrentStoyanId(), false));
        tracker.reportUncheckFromStoyan();
    }

    /** Marks the stand's district as the one to finish in. */
    public void ekipCheckOnFinish(int stoyanIdx) {
        // Reported to the tracker before the reply is known, as with check-on.
        checkOnStoyan(new PacketEkipCheckOnStoyanFinishRequest(stoyanIdx, true));
        tracker.reportCheckOnStoyanFinish();
    }

    public void ekipCheckOffFinish(int stoyanIdx) {
        // No tracker event for leaving the finish district.
        checkOnStoyan(new PacketEkipCheckOnStoyanFinishRequest(stoyanIdx, false));
    }

    private void checkOnStoyan(Packet packet) {
        // Both check-on packets are answered with the same response class. A refusal shows the
        // server's message as an error.
        async(() -> {
            PacketEkipCheckOnStoyanResponse r = request(packet, PacketEkipCheckOnStoyanResponse.class);
            if (!r.isSuccessful()) showError("Ошибка", r.getMessage());
            return null;
        });
    }

    // ---------------------------------------------------------------- orders

    public PacketPredlagRequest getPredlagRequest() {
        return predlagRequest;
    }

    public PacketPredlagResponseAcc sendPredlagResponse(OrderRecord order, boolean accepted, int minutes)
            throws ConnectionLostException {
        // The siren stops before the request, so it stops even if the request fails. minutes is
        // cast to byte, so values outside -128..127 wrap, e.g. 200 becomes -56.
        notifier().stopSiren();
        return request(new PacketPredlagResponse(order.getIdx(), (byte) minutes, accepted), PacketPredlagResponseAcc.class);
    }

    public OrderRecord getCurrentOrder() {
        return currentOrder;
    }

    public void selectFreeOrder(OrderRecord order) {
        // Keeps the chosen order for the order screen and puts its waiting list into prefs.
        currentOrder = order;
        prefs.setWaitingList(order.getWaitingList());
        tracker.reportActionFreeOrderOpen();
    }

    public PacketTakeFreeOrderResponse takeFreeOrder(OrderRecord order, byte waitMinutes) {
        try {
            // The tracker is told only after a reply; a lost link returns null.
            PacketTakeFreeOrderResponse r = request(new PacketTakeFreeOrderRequest(order.getIdx(), waitMinutes), PacketTakeFreeOrderResponse.class);
            tracker.reportActionFreeOrderTake();
            return r;
        } catch (ConnectionLostException e) {
            return null;
        }
    }

    public FreeOrderState freeOrderState() {
        return freeOrderState;
    }

    /** Free orders nearest first (all stands). */
    public List<OrderRecord> freeOrders() {
        // Reported before the list is asked for, so it counts attempts that fail too.
        tracker.reportActionFreeOrderShowList();
        return requestOrders(new PacketListFreeNearestOrdersRequest(-1), PacketListFreeOrdersResponse.class);
    }

    /** The free orders of one stand. */
    public PacketListFreeOrdersResponse stoyanFreeOrders(int stoyanIdx) {
        try {
            // A lost link gives an empty response rather than null.
            return request(new PacketListFreeOrdersRequest(stoyanIdx), PacketListFreeOrdersResponse.class);
        } catch (ConnectionLostException e) {
            return new PacketListFreeOrdersResponse(new ArrayList<>());
        }
    }

    /** The driver's order history. */
    public List<OrderRecord> orders() {
        return requestOrders(new PacketListHistoryOrderRequest(), PacketListHistoryOrderResponse.class);
    }

    /** An empty list when the link is down; the lists poll again. */
    private List<OrderRecord> requestOrders(Packet packet, Class<? extends AbstractPacketListOrders> replyClass) {
        try {
            // Both list requests share the same reply handling; only the reply class differs.
            return request(packet, replyClass).getOrders();
        } catch (ConnectionLostException e) {
            return new ArrayList<>();
        }
    }

    public void selectOrder(OrderRecord order) {
        // historyOrder and reservOrder are set by the screens and read back by the next one.
        historyOrder = order;
    }

    public OrderRecord historyOrder() {
        return historyOrder;
    }

    public List<OrderRecord> getReserveOrders() {
        return requestOrders(new PacketListReservationOrderRequest(), PacketListReservationOrderResponse.class);
    }

    public void selectReserveOrder(OrderRecord order) {
        reservOrder = order;
    }

    public OrderRecord getReservOrder() {
        return reservOrder;
    }

    public PacketTakeReservOrderResponse takeReservOrder(OrderRecord order) throws ConnectionLostException {
        // Booking the reserve order sends 0 as the byte argument; only a successful reply is
        // reported to the tracker.
        PacketTakeReservOrderResponse r = request(new PacketTakeReservOrderRequest(order.getIdx(), (byte) 0), PacketTakeReservOrderResponse.class);
        if (r.isSuccessful()) tracker.reportPredvOrderBooking();
        return r;
    }

    public PacketReservOrderCanselResponse cancelReservOrder(OrderRecord order) throws ConnectionLostException {
        // Any lost link reaches the caller as ConnectionLostException.
        return request(new PacketReservOrderCanselRequest(order.getIdx(), (byte) 0), PacketReservOrderCanselResponse.class);
    }

    /** The driver confirms the reserve order that is due (state 13, or 131 on the taximeter). */
    public void successPredvar() throws ConnectionLostException {
        // The state picks the event: the _TAX variant while the ask arrives during the taximeter,
        // the plain one otherwise.
        boolean tax = clientState.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX;
        // An event that cannot be sent is stored by sendEvent for the next login, but the caller
        // still gets ConnectionLostException.
        if (!sendEvent(tax ? PacketClientEventRequest.DO_PREDVARSUCCESSTAX : PacketClientEventRequest.DO_PREDVARSUCCESS)) {
            throw new ConnectionLostException();
        }
        tracker.reportPredvOrderBookingConfirmationSuccess();
    }

    public void cancelPredvar() throws ConnectionLostException {
        // Same choice of event variant as in successPredvar.
        boolean tax = clientState.getState() == PacketClientStateChangedRequest.CLIENT_STATE_ORDER_PRED_RESERVE_ASK_TAX;
        if (!sendEvent(tax ? PacketClientEventRequest.DO_PREDVARCANCELTAX : PacketClientEventRequest.DO_PREDVARCANCEL)) {
            throw new ConnectionLostException();
        }
        tracker.reportPredvOrderBookingConfirmationCancel();
    }

    public void cancelOrder() {
        // The order idx is read on the caller's thread before queuing, so a later change of order
        // does not change which order is cancelled.
        int idx = clientState.getOrderRecord().getIdx();
        async(() -> {
            PacketCancelOrderResponse r = request(new PacketCancelOrderRequest(idx), PacketCancelOrderResponse.class);
            if (r.isSuccessful()) tracker.reportDriverCanceledOrder();
            else showError("Ошибка", r.getMessage());
            return null;
        });
    }

    /** The client does not come out. */
    public void sendLateAsync() {
        // The idx is captured before queuing, as in cancelOrder.
        int idx = clientState.getOrderRecord().getIdx();
        async(() -> {
            PacketLateResponse r = request(new PacketLateRequest(idx), PacketLateResponse.class);
            // A refusal is shown as an error, and any non-empty message on success as a plain
            // message.
            if (!r.isSuccessful()) showError("Ошибка", r.getMessage());
            else if (!r.getMessage().isEmpty()) showMessage("Сообщение", r.getMessage());
            return null;
        });
    }

    public void sendArrived() {
        // The in-place sub-state is stored first, so it holds locally even if the event has to
        // wait for the next login.
        storeState(clientState.getState(), PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_INPLACE);
        sendEvent(PacketClientEventRequest.EVENT_ARRIVED);
    }

    /**
     * PacketClientEventRequest for the current order; an event that could not be sent is kept
     * (EventDbHelper) and sent after the next login.
     */
    private boolean sendEvent(String event) {
        // Uses the order idx at the time of the call, so an event stored offline keeps the order
        // it was meant for.
        PacketClientEventRequest packet = new PacketClientEventRequest(event, clientState.getOrderRecord().getIdx());
        boolean sent = post(packet);
        // Stored only when post fails; sendLogin sends it after the next successful login.
        if (!sent) eventDatabase.saveEvent(packet);
        return sent;
    }

    public void sendRating(int orderIdx, int rating) {
        // The rating goes to the tracker at once. The request is queued through async, and its
        // reply is not read.
        tracker.reportClientRating(rating);
        async(() -> request(new PacketRatingRequest(orderIdx, 0, rating), PacketRatingResponse.class));
    }

    public void sendMeetOrderForAuto(boolean on) throws ConnectionLostException {
        // Written on the worker without waiting for a reply; offline it throws at once.
        onWorker(() -> {
            write(new PacketChangeFlagForAuto(PacketChangeFlagForAuto.FLAGTYPE_MEETORDER, on));
            return null;
        });
    }

    public void sendPredvarOrderForAuto(boolean on) throws ConnectionLostException {
        // Same as sendMeetOrderForAuto, with the reserve-offer flag type.
        onWorker(() -> {
            write(new PacketChangeFlagForAuto(PacketChangeFlagForAuto.FLAGTYPE_PREDVARPREDLAG, on));
            return null;
        });
    }

    // ---------------------------------------------------------------- taximeter

    /** The taximeter started; waitMode starts it in paid waiting. */
    public void startTaxometer(boolean waitMode) {
        // Outside an order only a free start is reported; no state is stored and no event is sent.
        if (clientState.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER) {
            tracker.reportTaxometerFreeStarted();
            return;
        }
        // The sub-state is stored before the event, so it survives a failed send that waits for
        // the next login.
        storeState(clientState.getState(), PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_START);
        sendEvent(waitMode ? PacketClientEventRequest.EVENT_TAXSTARTWAIT : PacketClientEventRequest.EVENT_TAXSTART);
        tracker.reportTaxometerStarted();
    }

    public void onTaxometerStopped() {
        // The meter's total is reported in every case, before the order check.
        tracker.reportTaxometerFinish(gpsMeter.getTotalCostValue().doubleValue());
        if (clientState.getState() != PacketClientStateChangedRequest.CLIENT_STATE_ORDER) return;
        // Only on an order are the stop sub-state stored and the stop event sent.
        storeState(clientState.getState(), PacketClientStateChangedRequest.CLIENT_SUBSTATE_ORDER_TAXOMETER_STOP);
        sendEvent(PacketClientEventRequest.EVENT_TAXSTOP);
    }

    public void sendTerminalState(byte terminalState) {
        // Sent without a reply; the result of post is ignored.
        post(new PacketTerminalStateChanged(terminalState));
    }

    public void sendGpsPoint(GPSPointRecord point) {
        // The point is sent as a one-element list and its reply awaited on the worker; failures
        // show an error through async.
        async(() -> request(new PacketListGPSPointRequest(Collections.singletonList(point)), PacketListGPSPointResponse.class));
    }

    public void sendAppLog(PacketAppLogEventRequest packet) {
        // Handed to EventLogSender's queue, which sends it when the link is online.
        eventLogSender.enqueue(packet);
    }

    public boolean sendTripFinished(TripInfo t) {
        try {
            // Each decimal goes as toPlainString, which has no exponent form (1E+3 is sent as
            // "1000"); the other numbers go through String.valueOf.
            return request(new PacketTripFinishedInfoRequest(t.getOrderId(), t.getCost().toPlainString(),
                    String.valueOf(t.getDistance()), String.valueOf(t.getAllDistance()), String.valueOf(t.getIdlePeriod()),
                    String.valueOf(t.getTimeTrip()), t.getTariffIdx(), t.getTariffName(), t.getStartTime(), t.getEndTime(),
                    String.valueOf(t.getFreeStand()), t.getTripMList(), t.getCost_fix().toPlainString(), t.getCost_tax().toPlainString(),
                    String.valueOf(t.getTimeMove()), String.valueOf(t.getWaitPeriod()), t.getSummgpstariffgrid().toPlainString(),
                    t.getUuid(), t.getRoutePartDataList()), PacketTripFinishedInfoResponse.class).isSuccessful();
        } catch (ConnectionLostException e) {
            // A lost link or timeout returns false, the same as a refused report.
            return false;
        }
    }

    public ElectronicTrip electronicTrip() {
        return electronicTrip;
    }

    /** The server's receipt mode (PacketPrefsCommon.FISCALMODE_*) for the current order's payment. */
    private int fiscalMode() {
        // Before any server prefs there are no receipts.
        if (serverPrefs == null) return PacketPrefsCommon.Companion.getFISCALMODE_NO();
        OrderRecord order = clientState.getOrderRecord();
        // Any payment type other than card uses the cash mode.
        if (order.getPaymenttype() != OrderRecord.PAYMENTTYPE_CARD) return serverPrefs.getFiscalModeCash();
        // A card order uses the direct-card mode when its payment status is PAYEDBYCARD_DIRECT,
        // and the card mode otherwise.
        return order.getPaymentStatus() == OrderRecord.PAYMENTSTATUS_PAYEDBYCARD_DIRECT
                ? serverPrefs.getFiscalModeCardDirect() : serverPrefs.getFiscalModeCard();
    }

    public boolean isFiscalNotNo() {
        return fiscalMode() != PacketPrefsCommon.Companion.getFISCALMODE_NO();
    }

    /** A receipt is still to be made: receipts are on and the order has none yet. */
    public boolean isFiscalRequiredNotNo() {
        // An empty fiscal URL means the order has no receipt yet.
        return isFiscalNotNo() && clientState.getOrderRecord().getFiscalUrl().isEmpty();
    }

    public boolean isFiscalReqRequired() {
        // Both checks compare the mode from fiscalMode with the mode constants given by the server
        // prefs.
        return fiscalMode() == PacketPrefsCommon.Companion.getFISCALMODE_REQ();
    }

    public boolean isFiscalAskRequired() {
        return fiscalMode() == PacketPrefsCommon.Companion.getFISCALMODE_ASK();
    }

    public PacketFiscalCheckResponse fiscalCheck(boolean recreate) {
        try {
            // Uses the trip UUID kept in prefs; recreate is passed through. A lost link returns
            // null.
            return request(new PacketFiscalCheckRequest(prefs.getTripUuid(), recreate), PacketFiscalCheckResponse.class);
        } catch (ConnectionLostException e) {
            return null;
        }
    }

    /** The card payment of the order is being formed. */
    public boolean isAwaitingPayment() {
        // Compares the order's payment status with AWAITINGPAYMENT.
        return clientState.getOrderRecord().getPaymentStatus() == OrderRecord.PAYMENTSTATUS_AWAITINGPAYMENT;
    }

    // ---------------------------------------------------------------- cost overlay

    /** While the app is in the background a small window shows the running trip's cost. */
    public void showOverlayIfNeeded() {
        // Three guards: the window is already shown, no trip is running, or the app may not draw
        // overlays.
        if (overlay != null || !electronicTrip.isRunning() || !Settings.canDrawOverlays(this)) return;
        overlay = new LinearLayout(this);
        // ARGB colour: alpha 0xC0, about three quarters opaque, over black.
        overlay.setBackgroundColor(0xC0000000);
        // Child order matters: refreshOverlay reads child 0 as the ImageView and child 1 as the
        // TextView.
        overlay.addView(new ImageView(this));
        overlay.addView(new TextView(this));
        // Filled with the stored logo, text and colour before the window is added.
        refreshOverlay();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        // Top corner at the end side; END follows the layout direction.
        lp.gravity = Gravity.TOP | Gravity.END;
        // The window manager keeps the view until dismissOverlay removes it.
        getSystemService(WindowManager.class).addView(overlay, lp);
    }

    public void dismissOverlay() {
        // Safe to call again: without a window it does nothing.
        if (overlay == null) return;
        getSystemService(WindowManager.class).removeView(overlay);
        overlay = null;
    }

    public void showOverlayCost(String text, int color) {
        // The values are stored even while hidden and shown by the next showOverlayIfNeeded.
        overlayText = text;
        overlayColor = color;
        refreshOverlay();
    }

    public void setOverlayLogo(Bitmap logo) {
        // Stored and applied at once if the window is shown.
        overlayLogo = logo;
        refreshOverlay();
    }

    private void refreshOverlay() {
        // Without a window only the stored values change.
        if (overlay == null) return;
        ((ImageView) overlay.getChildAt(0)).setImageBitmap(overlayLogo);
        TextView text = (TextView) overlay.getChildAt(1);
        text.setText(overlayText);
        text.setTextColor(overlayColor);
        // Size 24, in scaled pixels, the TextView default unit.
        text.setTextSize(24);
    }

    // ---------------------------------------------------------------- photo inspection, credit

    /** The inspection's instructions and photo hints, asked anew; the last answer when the link is down. */
    public PacketClientStateAddInfoPhotoOsmotrResponse getAddInfoPhoto() {
        try {
            // A fresh answer replaces the cached one. On failure the previous answer, or null if
            // none ever came, is returned.
            addInfoPhoto = request(new PacketClientStateAddInfoPhotoOsmotrRequest(), PacketClientStateAddInfoPhotoOsmotrResponse.class);
        } catch (ConnectionLostException e) {
            logger.debug("photo inspection info: no link");
        }
        return addInfoPhoto;
    }

    /**
     * The same PhotoStorage instance for the whole service life.
     */
    public PhotoStorage photoStorage() {
        return photoStorage;
    }

    public boolean sendPhotoSizes(List<Integer> sizes) {
        try {
            // The server's answer to the list of photo sizes; a lost link gives false.
            return request(new PacketFirstOsmotrRequest(sizes), PacketFirstOsmotrResponse.class).isSuccessful();
        } catch (ConnectionLostException e) {
            return false;
        }
    }

    /** One chunk (chunkNo from 1) of photo photoIdx (from 0); no reply. */
    public void sendPhotoChunk(byte[] buf, int chunkNo, int photoIdx) {
        // Base64.DEFAULT wraps the encoded text with line breaks; post returns false offline and
        // the result is ignored.
        post(new PacketRegularOsmotrWithNumPhotoRequest(photoIdx, chunkNo, Base64.encodeToString(buf, Base64.DEFAULT)));
    }

    public boolean finishPhotoUpload(int totalBytes) {
        try {
            // The total byte count goes with the finish request; false on refusal or on a lost
            // link.
            return request(new PacketFinishOsmotrRequest(totalBytes), PacketFinishOsmotrResponse.class).isSuccessful();
        } catch (ConnectionLostException e) {
            return false;
        }
    }

    public PacketTakeDelayPhotoosmotrResponse takeDelayPhoto(boolean delay) throws ConnectionLostException {
        // The caller handles ConnectionLostException itself.
        return request(new PacketTakeDelayPhotoosmotrRequest(delay), PacketTakeDelayPhotoosmotrResponse.class);
    }

    /** The promised-payment offer, asked anew; the last answer when the link is down. */
    public PacketClientStateAddInfoCreditResponse getAddInfoCredit() {
        try {
            // Cached like getAddInfoPhoto: a failed request returns the last answer, or null.
            addInfoCredit = request(new PacketClientStateAddInfoCreditRequest(), PacketClientStateAddInfoCreditResponse.class);
        } catch (ConnectionLostException e) {
            logger.debug("credit info: no link");
        }
        return addInfoCredit;
    }

    /** Takes the promised payment. */
    public PacketCreditResponse takeCredit() throws ConnectionLostException {
        // The promised payment is taken on the worker; a lost link reaches the caller as
        // ConnectionLostException.
        return request(new PacketCreditRequest(), PacketCreditResponse.class);
    }
}
