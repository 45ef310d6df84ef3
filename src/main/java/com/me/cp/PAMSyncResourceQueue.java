/*
 * A singleton that starts one worker thread when it is first made. addResourceToQueue puts moids
 * on an unbounded queue and returns at once. The worker takes them in batches and runs one
 * PAMSyncTask per batch on its own thread, so two batches never run at the same time.
 */
package com.me.cp;

import com.me.cp.util.CPUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Syncs the resources that the host application adds, in the background. The moids queued while
 * a sync runs are synced together in the next one.
 */
class PAMSyncResourceQueue {

    private static final Logger LOGGER = Logger.getLogger(PAMSyncResourceQueue.class.getName());

    private static PAMSyncResourceQueue instance = null;

    private LinkedBlockingQueue<Long> queue = new LinkedBlockingQueue<Long>();

    private PAMSyncResourceQueue() {

        new Thread(new ResourceSyncer(queue)).start();
    }

    public static synchronized PAMSyncResourceQueue getInstance() {

        if (instance == null) {
            instance = new PAMSyncResourceQueue();
        }

        return instance;
    }

    public void addResourceToQueue(List<Long> moids) {

        queue.addAll(moids);
    }

    class ResourceSyncer implements Runnable {

        LinkedBlockingQueue<Long> queue = null;

        public ResourceSyncer(LinkedBlockingQueue<Long> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {

            while (true) {

                try {

                    List<Long> moids = new ArrayList<Long>();
                    // take blocks until a moid arrives, then drainTo takes everything else already
                    // queued. If 3 and 7 arrive while a task runs, the next task gets [3, 7].
                    // Duplicate moids are kept.
                    moids.add(queue.take());
                    queue.drainTo(moids);

                    // run is called directly, so the loop waits for this sync to end before taking
                    // the next batch.
                    new PAMSyncTask(moids, "System", CPUtils.SYNC_NEW_DEVICE, "Sync of the resources added to the application.").run();

                } catch (Exception e) {
                    // The failed batch is logged and dropped, not requeued, and the loop goes on.
                    LOGGER.log(Level.SEVERE, "Error while syncing the queued resources due to, ", e);
                }
            }
        }
    }
}
