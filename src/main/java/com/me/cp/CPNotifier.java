/*
 * Hands password notifications from callers to module loaders on a separate thread.
 * pushNotification drops each notification into an unbounded queue; the consumer thread started in
 * the constructor takes them in arrival order, finds the module's loader through AppResourceLoader
 * and calls addPassword or updatePassword according to the notification type. Creating the
 * singleton therefore also builds the AppResourceLoader and its configured loaders.
 */
package com.me.cp;

import com.me.cp.pojo.CPNotification;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class handles the notification
 */
public class CPNotifier {

    private static final Logger LOGGER = Logger.getLogger(CPNotifier.class.getName());
    private static CPNotifier instance = null;
    private LinkedBlockingQueue<CPNotification> queue = new LinkedBlockingQueue<CPNotification>();
    private AppResourceLoader app_resources_loader = null;

    private CPNotifier() {

        // The consumer holds the same queue instance that pushNotification fills, and is started
        // from the constructor that getInstance runs once.
        new Thread(new NotoficationPusher(queue)).start();

        app_resources_loader = AppResourceLoader.getInstance();
    }

    /**
     * Lazy and synchronized, so concurrent first calls start only one consumer thread.
     */
    public static synchronized CPNotifier getInstance() {

        if (instance == null) {
            instance = new CPNotifier();
        }

        return instance;
    }

    /**
     * Never blocks on an unbounded queue. put refuses a caller whose interrupt flag is set; the
     * notification is then queued with offer and the flag is restored.
     */
    public void pushNotification(CPNotification object) {

        try {
            queue.put(object);
        } catch (InterruptedException e) {
            LOGGER.log(Level.SEVERE, "Error while adding notification to queue due to, ", e);
            queue.offer(object);
            Thread.currentThread().interrupt();
        }
    }

    class NotoficationPusher implements Runnable {

        LinkedBlockingQueue<CPNotification> queue = null;

        public NotoficationPusher(LinkedBlockingQueue<CPNotification> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {

            // Exceptions are caught inside the loop, so a failing notification, including an
            // interrupted take, is logged and the thread moves on to the next one.
            while (true) {

                try {

                    CPNotification object = queue.take();

                    if (object != null) {

                        // A module without a configured loader yields null here, and the resulting
                        // NullPointerException is logged by the catch below.
                        ModuleResourceLoaderIntf resource_loader =
                                app_resources_loader.getModuleResourceLoader(object.getModule());

                        switch (object.getNotification_type()) {

                            case ADD:
                                resource_loader.addPassword(object.getPassword());
                                break;

                            case UPDATE:
                                resource_loader.updatePassword(object.getPassword());
                                break;

                            // Types other than ADD and UPDATE are taken off the queue and dropped.
                            default:
                                break;

                        }
                    }

                } catch (Exception e) {
                    LOGGER.log(Level.SEVERE, "Error while sending notification to application module due to, ", e);
                }
            }
        }
    }
}
