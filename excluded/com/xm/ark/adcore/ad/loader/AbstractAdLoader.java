/*
 * Runs one chain of ad loaders and settles which loaded ad gets delivered. loadAll starts every
 * loader linked from headLoader and posts a delayed loadNextAd on the main thread. Each loader's
 * result arrives through onLoaderReady or onLoaderLoadFailed, which both funnel into
 * onLoaderLoaded. Before the timer fires, a success can be delivered at once; otherwise the
 * lowest-weight success is kept in bestLoader. The shared flags started, resultReady and
 * hasSucceeded decide which path may still deliver. Results go to registered AdLoadObservers as
 * AdEvents or, with none registered, to the listener on the UI thread; when nothing succeeds,
 * notifyFinished escalates to parentChain.loadAll.
 */
package com.xm.ark.adcore.ad.loader;

import android.os.Handler;
import android.os.Looper;

import com.xm.ark.base.utils.thread.ThreadUtils;
import com.obraren.step_obraren.StringResolver;

import java.util.Observable;

public abstract class AbstractAdLoader extends AdLoaderChain {
    /**
     * This chain's own cursor; resolveCursor may hand out an ancestor's cursor instead.
     */
    private final LoaderCursor cursor = new LoaderCursor();
    /**
     * Bound to the main looper, so the timed loadNextAd runs on the UI thread;
     * removeCallbacksAndMessages(null) drops it on early delivery, finish or cancel.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Once true, later pre-timer successes are only recorded, not delivered; it is set after a
     * delivery from the callback path or after root-level failure.
     */
    protected boolean hasSucceeded;
    protected ChangedObservable observable;
    /**
     * Succeeded loader with the smallest weight seen before the timer fired, or the one delivered;
     * updateCursor prefers it as cursor.next.
     */
    private AdLoader bestLoader;
    /**
     * -1 means unset; loadAll stores the last loader's ecpm, and notifyFinished emits the ecpm
     * event only when this is at least 0.
     */
    private double lastEcpm = -1.0;

    public AbstractAdLoader(AdConfig config) {
        super(config);
    }

    /**
     * Posted to the UI thread by onAllFailed when a succeeded loader exists after a full failure
     * pass.
     */
    private void notifyAdLoaded() {
        String msg = TAG + StringResolver.resolve("");
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /**
     * Timed fallback posted by scheduleLoad. It first asks pickLoader for this position. If
     * nothing is found and this is the root chain, it scans the root's chains in order and takes
     * pickBestLoader from the first non-empty chain that yields one. If nothing is delivered,
     * notifyFinished either restarts the parent chain or reports failure.
     */
    private void loadNextAd() {
        // From here on, onLoaderLoaded routes successes through handleSucceed and ignores failures
        // instead of delivering directly.
        started = true;
        // Reset so the check after the chain scan reflects only this attempt.
        resultReady = false;
        AdLoader adLoader = pickLoader(adPosition, 0);
        if (adLoader != null) {
            String msg = TAG + StringResolver.resolve("") + adLoader.getPositionId();
            markLoaderActive(adLoader);
            resultReady = true;
            deliverLoader(adLoader);
            String doneMsg = TAG + StringResolver.resolve("");
            dispatchResult();
            return;
        }
        String msg = TAG + StringResolver.resolve("");
        if (parentChain == null) {
            AdLoaderChain chain = getRoot().getFirstChain();
            while (chain != null) {
                if (chain.loaderList.size() > 0) {
                    AdLoader loader = pickBestLoader(chain.loaderList);
                    if (loader != null) {
                        String pickMsg = TAG + StringResolver.resolve("") + loader.getPositionId();
                        markLoaderActive(loader);
                        resultReady = true;
                        // This chain's own list is emptied before handing over a loader taken from
                        // another chain.
                        loaderList.clear();
                        deliverLoader(loader);
                        break;
                    }
                }
                chain = chain.nextChain();
            }
            String doneMsg = TAG + StringResolver.resolve("");
            dispatchResult();
            if (resultReady) {
                return;
            }
        }
        // Reached for a non-root chain whose pickLoader found nothing, or a root chain whose scan
        // found nothing.
        notifyFinished();
    }

    /**
     * Posted to the UI thread by onAllFailed when no loader succeeded; it records the failure in
     * the worker before telling the listener.
     */
    private void notifyAdFailed() {
        if (worker != null) {
            worker.appendLoadInfo(StringResolver.resolve(""));
        }
        String msg = TAG + StringResolver.resolve("");
        if (listener != null) {
            listener.onAdFailed(StringResolver.resolve(""));
        }
    }

    /**
     * Handles a success that arrives after the timer already fired. The loader becomes current and
     * joins loaderList; the worker is told only if a delivery already happened. A null loader is
     * just logged, and tryLoadNext runs in both cases.
     */
    private void handleSucceed(AdLoader loader) {
        if (loader != null) {
            String msg = TAG + StringResolver.resolve("") + loader.getIndex()
                    + StringResolver.resolve("") + loader.getPositionId()
                    + StringResolver.resolve("") + loader.getPositionId();
            logBuilder.append(StringResolver.resolve(""));
            recordLoader(loader);
            recordPosition(adPosition, loader);
            logBuilder.append(StringResolver.resolve(""));
            setCurrentLoader(loader);
            loaderFound = true;
            loaderList.add(loader);
            if (hasSucceeded) {
                worker.notifyLoadFinished(adPosition);
            }
        } else {
            String msg = TAG + StringResolver.resolve("");
        }
        tryLoadNext();
    }

    // 父链的游标已有结果时优先使用父链的游标
    private LoaderCursor resolveCursor() {
        // The recursion climbs parents while they are AbstractAdLoader instances, so the outermost
        // ancestor whose cursor has a current loader wins; a non-AbstractAdLoader parent stops the
        // climb.
        if (parentChain != null && parentChain instanceof AbstractAdLoader) {
            AbstractAdLoader loader = (AbstractAdLoader) parentChain;
            LoaderCursor parentCursor = loader.resolveCursor();
            if (parentCursor.current != null) {
                return parentCursor;
            }
        }
        return cursor;
    }

    private void scheduleLoad() {
        // If a success is delivered first, onLoaderLoaded removes this callback, so loadNextAd
        // never runs.
        mainHandler.postDelayed(this::loadNextAd, loadDelay);
    }

    /**
     * Walks the prefix of loaders that already have a result. current advances while it points at
     * a failed loader, so it settles on the first success, or the last finished loader if none
     * succeeded. Example: A failed, B succeeded, C succeeded, D pending gives current = B. next is
     * bestLoader if set, else B's next loader C, else the parent's head.
     */
    private void updateCursor() {
        AdLoader loader = headLoader;
        while (loader != null) {
            if (!loader.mHasLoadResult) {
                break;
            }
            if (cursor.current != null) {
                if (!cursor.current.loadSucceed) {
                    cursor.current = loader;
                }
            } else {
                cursor.current = loader;
            }
            loader = loader.getNextLoader();
        }
        if (cursor.current != null) {
            if (bestLoader != null) {
                cursor.next = bestLoader;
            } else {
                AdLoader nextLoader = cursor.current.getNextLoader();
                if (nextLoader != null) {
                    cursor.next = nextLoader;
                } else if (parentChain != null && parentChain.headLoader != null) {
                    cursor.next = parentChain.headLoader;
                }
            }
        }
    }


    /**
     * Runs on the UI thread via deliverLoader; it appends source type, currentEcpm, weight, the
     * worker's accumulated info and position id before calling the listener.
     */
    private void notifyLoaderLoaded(AdLoader loader) {
        if (worker != null) {
            worker.appendLoadInfo(StringResolver.resolve("") + loader.getSource().getSourceType());
            worker.appendLoadInfo(StringResolver.resolve("") + currentEcpm);
            worker.appendLoadInfo(StringResolver.resolve("") + loader.getWeightL());
            worker.appendLoadInfo(StringResolver.resolve("") + worker.getLoadInfo());
            worker.appendLoadInfo(StringResolver.resolve("") + loader.getPositionId());
        }
        String msg = TAG + StringResolver.resolve("");
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    @Override
    public AdLoader getLoader(boolean peek) {
        AdLoader loader = getSucceedLoaderOrLoad(peek);
        if (loader != null) {
            return loader;
        }
        if (parentChain != null) {
            return parentChain.getLoader(peek);
        }
        return null;
    }

    @Override
    protected void onLoaderLoadFailed(AdLoader curLoader) {
        String msg = TAG + StringResolver.resolve("") + curLoader.getIndex()
                + StringResolver.resolve("") + curLoader.getPositionId() + StringResolver.resolve("");
        logBuilder.append(StringResolver.resolve(""))
                .append(curLoader.getPriorityS()).append(StringResolver.resolve(""))
                .append(StringResolver.resolve(""))
                .append(curLoader.getPositionId()).append(StringResolver.resolve(""))
                .append(curLoader.getWeightL()).append(StringResolver.resolve(""));
        onLoaderLoaded(curLoader);
        dispatchResult();
    }

    /**
     * With resultReady set, it returns the head's succeeded loader. With peek false and no result
     * it returns null. Otherwise findLoader(false) is tried and marked active, and the recursive
     * call ends at once because resultReady is now true.
     */
    public AdLoader getSucceedLoaderOrLoad(boolean peek) {
        if (resultReady) {
            return headLoader != null ? headLoader.getSucceedLoader() : null;
        }
        if (!peek) {
            return null;
        }
        AdLoader loader = findLoader(false);
        if (loader == null) {
            return null;
        }
        String msg = TAG + StringResolver.resolve("") + loader.getPositionId();
        resultReady = true;
        markLoaderActive(loader);
        return getSucceedLoaderOrLoad(peek);
    }


    /**
     * Central handler for every loader result; results that arrive after cancel are ignored.
     */
    protected void onLoaderLoaded(AdLoader curLoader) {
        if (isCancelled()) {
            String msg = TAG + StringResolver.resolve("");
            return;
        }
        // Updated before any decision so cursor.current already includes this result.
        updateCursor();
        logBuilder.append(StringResolver.resolve(""));
        logBuilder.append(curLoader.getPositionId());
        logBuilder.append(StringResolver.resolve(""));
        logBuilder.append(curLoader.getWeightL());
        logBuilder.append(StringResolver.resolve(""));
        // Before the timer, the first success that isBetterLoader accepts is delivered
        // immediately; later or rejected ones only compete for bestLoader. After the timer,
        // successes go to handleSucceed.
        if (curLoader.loadSucceed) {
            recordSucceed(curLoader);
            if (!started) {
                boolean takeBetter = isBetterLoader(curLoader);
                if (!hasSucceeded && takeBetter) {
                    // Cancels the pending loadNextAd so the timed path cannot deliver a second
                    // loader.
                    mainHandler.removeCallbacksAndMessages(null);
                    resultReady = true;
                    logBuilder.append(StringResolver.resolve(""));
                    recordLoader(curLoader);
                    recordPosition(adPosition, curLoader);
                    markLoaderActive(curLoader);
                    String msg = TAG + StringResolver.resolve("")
                            + curLoader.getIndex() + StringResolver.resolve("")
                            + curLoader.getPositionId() + StringResolver.resolve("")
                            + curLoader.getPositionId();
                    bestLoader = curLoader;
                    deliverLoader(curLoader);
                    hasSucceeded = true;
                } else {
                    // Example: bestLoader with weight 5 is replaced by a loader with weight 3 but
                    // kept against weight 7.
                    if (bestLoader == null || bestLoader.getWeightL() > curLoader.getWeightL()) {//取权重较小者
                        bestLoader = curLoader;
                    }
                    String msg = TAG + StringResolver.resolve("")
                            + curLoader.getIndex() + StringResolver.resolve("")
                            + curLoader.getPositionId() + StringResolver.resolve("")
                            + curLoader.getPositionId();
                    logBuilder.append(StringResolver.resolve(""));
                    recordLoader(curLoader);
                    recordPosition(adPosition, curLoader);
                }
            } else {
                handleSucceed(curLoader);
            }
        } else {
            // On failure after the timer nothing is done beyond logging.
            String msg = TAG + StringResolver.resolve("") + curLoader.getIndex() +
                    StringResolver.resolve("") + curLoader.getPositionId() +
                    StringResolver.resolve("") + curLoader.getPositionId();
            if (!started) {
                if (bestLoader != null && !hasSucceeded) {
                    // A failure can make the stored bestLoader acceptable, so it is delivered now
                    // and the timer is cancelled.
                    if (isBetterLoader(bestLoader)) {
                        mainHandler.removeCallbacksAndMessages(null);
                        resultReady = true;
                        String deliverMsg = TAG + StringResolver.resolve("") +
                                bestLoader.getIndex() + StringResolver.resolve("") +
                                bestLoader.getPositionId()
                                + StringResolver.resolve("") + bestLoader.getPositionId();
                        markLoaderActive(bestLoader);
                        deliverLoader(bestLoader);
                        hasSucceeded = true;
                        return;
                    }
                }
                // With every loader failed and no stored success, the chain finishes early instead
                // of waiting for the timer.
                if (isAllFailed() && bestLoader == null) {
                    mainHandler.removeCallbacksAndMessages(null);
                    resultReady = false;
                    setFinished(true);
                    if (!started) {
                        String finishMsg = TAG + StringResolver.resolve("");
                        notifyFinished();
                    }
                }
                // Runs on every pre-timer failure that did not deliver bestLoader, including after
                // finishing.
                tryLoadNext();
            } else {
                String skipMsg = TAG + StringResolver.resolve("");
            }
        }
    }

    /**
     * The Observable is created lazily; once any observer is present, deliverLoader, onAllFailed
     * and dispatchResult emit AdEvents instead of calling the listener.
     */
    public void addAdObserver(AdLoadObserver observer) {
        if (observable == null) {
            observable = new ChangedObservable();
        }
        observable.addObserver(observer);
    }

    @Override
    public void loadAll() {
        loaderList.clear();
        if (isCancelled()) {
            notifyFinished();
            return;
        }
        AdLoader nextLoader;
        AdLoader loader = headLoader;
        while (loader != null) {
            String msg = TAG + StringResolver.resolve("")
                    + loader.getIndex() + StringResolver.resolve("")
                    + loader.getPositionId() + StringResolver.resolve("")
                    + loader.getSource().getSourceType() + StringResolver.resolve("");
            logBuilder.append(StringResolver.resolve("")).append(getChainDescription()).append(StringResolver.resolve(""));
            loader.load();
            getRoot().registerSlot(slotId);
            // 判断是否是最后一个广告源，是的话，记录最后一个广告源ecpm
            nextLoader = loader.getNextLoader();
            if (nextLoader == null) {
                lastEcpm = loader.getEcpm();
            }
            loader = nextLoader;
        }
        scheduleLoad();
        cursor.next = headLoader;
    }

    StringBuffer getLog() {
        return logBuilder;
    }

    /**
     * A non-root chain clears its log and reruns the parent's loadAll, so failure moves one level
     * up. The root calls onAllFailed and sets hasSucceeded, so stray pre-timer successes are
     * afterwards only recorded.
     */
    protected void notifyFinished() {
        if (hasObservers()) {
            if (lastEcpm >= 0) {
                AdEvent event = new AdEvent(StringResolver.resolve(""));
                event.ecpm = lastEcpm;
                observable.notifyObservers(event);
            }
        }
        if (parentChain != null) {
            String msg = TAG + StringResolver.resolve("");
            //清空logbuilder
            logBuilder.setLength(0);
            parentChain.loadAll();
        } else {
            String msg = TAG + StringResolver.resolve("");
            onAllFailed();
            hasSucceeded = true;
        }
    }

    @Override
    protected void onLoaderReady(AdLoader curLoader) {
        String msg = TAG + StringResolver.resolve("") + curLoader.getIndex()
                + StringResolver.resolve("") + curLoader.getPositionId()
                + StringResolver.resolve("") + curLoader.getEcpm();
        logBuilder.append(StringResolver.resolve(""))
                .append(curLoader.getPriorityS()).append(StringResolver.resolve(""))
                .append(StringResolver.resolve(""))
                .append(curLoader.getPositionId()).append(StringResolver.resolve(""))
                .append(curLoader.getWeightL()).append(StringResolver.resolve(""));
        onLoaderLoaded(curLoader);
        dispatchResult();
    }

    @Override
    protected void dispatchResult() {
        if (hasObservers()) {
            AdEvent event = new AdEvent(StringResolver.resolve(""));
            observable.notifyObservers(event);
        } else if (isAllFailed()) {
            if (parentChain == null) {//没有父链了
                getRoot().attachSlot(slotId);
            }
        } else if (isLoadFinished() && !resultReady) {//都加载完了，没有一个可用的
            if (parentChain == null) {
                getRoot().attachSlot(slotId);
            }
        } else {
            if (started) {
                if (this.getFirstSucceedLoader() != null) {//有成功的就挂载
                    getRoot().attachSlot(slotId);
                    return;
                }
                if (parentChain == null) {
                    getRoot().attachSlot(slotId);
                    return;
                }
            }
            if (isLoadFinished()) {
                getRoot().attachSlot(slotId);
            }
        }
    }

    protected boolean hasObservers() {
        return observable != null && observable.countObservers() > 0;
    }


    /**
     * Without observers, tryAcceptLoader(null) may still mark a result, and the listener hears
     * success or failure on the UI thread depending on whether any loader succeeded.
     */
    protected void onAllFailed() {
        if (hasObservers()) {
            AdEvent event = new AdEvent(StringResolver.resolve(""));
            observable.notifyObservers(event);
        } else {
            if (tryAcceptLoader(null)) {
                resultReady = true;
            }
            if (getFirstSucceedLoader() != null) {
                waitingResult = true;
                resultReady = true;
                String msg = TAG + StringResolver.resolve("");
                ThreadUtils.runInUIThread(this::notifyAdLoaded);
            } else {
                String msg = TAG + StringResolver.resolve("");
                ThreadUtils.runInUIThread(this::notifyAdFailed);
            }
            if (worker != null) {
                worker.notifyLoadFinished(adPosition);
            }
        }
    }

    /**
     * Without observers, it accepts the chain's first succeeded loader, which may differ from
     * curLoader, but reports curLoader to the listener.
     */
    protected void deliverLoader(AdLoader curLoader) {
        if (hasObservers()) {
            AdEvent event = new AdEvent(StringResolver.resolve(""));
            event.owner = this;
            observable.notifyObservers(event);
        } else {
            tryAcceptLoader(getFirstSucceedLoader());
            String msg = TAG + StringResolver.resolve("");
            ThreadUtils.runInUIThread(() -> notifyLoaderLoaded(curLoader));
            if (worker != null) {
                worker.notifyLoadFinished(adPosition);
            }
        }
    }

    protected LoaderCursor getCursor() {
        return resolveCursor();
    }

    @Override
    public void cancel() {
        mainHandler.removeCallbacksAndMessages(null);
        super.cancel();
    }

    /**
     * current is the loader updateCursor settled on; next is the loader to use after it.
     */
    public static final class LoaderCursor {
        public AdLoader current;
        public AdLoader next;
    }

    /**
     * java.util.Observable notifies only after setChanged and clears the flag afterwards, so
     * setting it each time makes every call reach the observers.
     */
    public static final class ChangedObservable extends Observable {
        @Override
        public void notifyObservers(Object arg) {
            setChanged();
            super.notifyObservers(arg);
        }
    }

    /**
     * ecpm is set only by notifyFinished and owner only by deliverLoader; other events carry just
     * eventType.
     */
    public static final class AdEvent {
        public static final String TAG_EXTRA = StringResolver.resolve("");
        public static final String TAG_TYPE = StringResolver.resolve("");
        public static final String TAG_EVENT = StringResolver.resolve("");
        public final String eventType;
        public double ecpm;
        public AbstractAdLoader owner;

        public AdEvent(String type) {
            this.eventType = type;
        }

    }
}
