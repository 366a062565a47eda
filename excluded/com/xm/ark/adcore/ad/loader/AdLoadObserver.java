/*
 * Picks one ad out of a chain of loaders that all load at once, by comparing eCPM prices and, when
 * a group is attached, weighing the best chain result against that group's current loader. The
 * biddingEnabled flag chooses between two resolution routines, resolveBidding and
 * dispatchBidResult, and between two per-loader callbacks, handleLoaderBidResult and
 * onLoaderResultUpdate. Both resolution routines are always posted to the UI thread through
 * resolveBiddingAsync or startBiddingAsync. Observer events can attach a group, force a resolution
 * or supply an outside eCPM. Two main-looper handlers carry the timing: one for the overall
 * LOAD_TIMEOUT and the retries, one for per-loader S2S material timeouts. Shared flags such as
 * loading, requestFinished and resultReady decide which callbacks still act, and subclasses
 * receive the chosen loader through onBidResolved.
 */
package com.xm.ark.adcore.ad.loader;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.xm.ark.adcore.core.AdWorker;
import com.xm.ark.adcore.core.IAdListener;
import com.xm.ark.base.utils.log.LogUtils;
import com.xm.ark.base.utils.thread.ThreadUtils;
import com.obraren.step_obraren.StringResolver;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import unnamed.StatisticsReporter;

public abstract class AdLoadObserver extends AdLoaderChain implements Observer {
    /**
     * Loader taken from the parent group's active loader in bindBiddingGroup. Its eCPM is the bar
     * the chain's best loader must reach, and it is restarted as the fallback whenever the chain
     * loses.
     */
    protected AdLoader currentLoader;
    /**
     * True when the attached group is null or has no active loader. With nothing to compare
     * against, the chain's best loader wins outright, or failure is reported when none loaded.
     */
    protected boolean noParentGroup;
    /**
     * Set by bindBiddingGroup, or by loadAllLoaders when there is no bidding group. Until it is
     * set, dispatchBidResult compares against the bidding group's cursor instead of currentLoader.
     */
    protected boolean groupAttached;
    /**
     * Set when a delayed S2S retry fires. From then on, results of pendingS2sLoader are queued
     * into pendingLoaders rather than delivered.
     */
    protected boolean requestPending;
    /**
     * Set once a result or a failure has been delivered, or while an S2S material request is still
     * outstanding. Most resolution paths stop early while it is true, and updateCurrentLoader
     * clears it.
     */
    protected boolean requestFinished;
    protected AbstractAdLoader parentGroup;
    /**
     * Set by updateCurrentLoader. After that, dispatchBidResult no longer looks up the chain's
     * best loaded loader, and dispatchBidEvent stops blocking on it when needReport is set.
     */
    private boolean loaderDelivered;
    /**
     * Assigned through setBiddingGroup. loadAllLoaders loads it before this chain, and destroy
     * destroys it with this chain.
     */
    protected AbstractAdLoader biddingGroup;
    /**
     * S2S winner whose material is still being requested. onS2sRetry and onLoaderResultUpdate
     * handle its later outcome.
     */
    private AdLoader pendingS2sLoader;
    /**
     * S2S loader whose material was requested from the floor-price branch of dispatchBidResult.
     * Its later result only notifies success and is handled nowhere else.
     */
    private AdLoader waitingLoader;
    /**
     * True when the chosen winner is an S2S bidding loader. After settling, it either triggers a
     * material request (dispatchBidResult) or records pendingS2sLoader (resolveBidding).
     */
    private boolean needReport;
    /**
     * Set by beginBidding once the LOAD_TIMEOUT wait has passed. After that, loader callbacks
     * mostly just record statistics, and the resolution routines proceed even when
     * isBiddingActive() is false.
     */
    protected boolean loading;
    /**
     * Makes settleBidding run its loss notifications at most once, and only after a winner has
     * been found.
     */
    private boolean resolvedFlag = false;
    /**
     * Carries the delayed beginBidding, retryLoad and onS2sRetry tasks. The many
     * removeCallbacksAndMessages(null) calls cancel all of them together, including the pending
     * overall timeout.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Carries the what == 1 messages that scheduleLoaderTimeout posts for each S2S loader whose
     * material was requested.
     */
    protected final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            // An S2S loader did not deliver its material in time
            if (msg.what == 1) {
                // msg.obj is the loader passed in by scheduleLoaderTimeout.
                AdLoader loader = (AdLoader) msg.obj;
                // TRUE marks the loader as timed out. hasPendingLoader then stops waiting for it,
                // and handleLoaderBidResult treats a later success as a late result.
                AdLoadObserver.this.loaderBiddingStatus.put(loader, Boolean.TRUE);
                String s = AdLoadObserver.this.LOG_TAG + StringResolver.resolve("")
                        + loader.getSource().getSourceType() + StringResolver.resolve("")
                        + loader.getPositionId()
                        + StringResolver.resolve("");
                // A resolution starts only if every other loader also has a result or has timed
                // out.
                if (AdLoadObserver.this.hasPendingLoader()) {
                    AdLoadObserver.this.resolveBiddingAsync();
                }
            }
        }
    };

    /**
     * Per-loader S2S material state. FALSE means material was requested and a timeout is armed,
     * TRUE means that timeout fired, and an absent key means no request or a final result (entries
     * are removed when a final result is handled).
     */
    private final Map<AdLoader, Boolean> loaderBiddingStatus = new HashMap<>();
    /**
     * An external eCPM from an update event. The starting value -1.0 means none has arrived, and
     * resolveBidding without a group decides only when this is at least 0.
     */
    private double currentEcpm = -1.0;
    /**
     * Keeps the resolve call in handleLoaderBidResult, fired once every loader has settled, from
     * running more than once.
     */
    private boolean timeoutHandled = false;

    public AdLoadObserver(AdConfig config) {
        super(config);
    }

    /**
     * Posted LOAD_TIMEOUT after dispatchBidResult starts an S2S material request for a winner
     * below currentLoader. It marks the retry and reopens resolution for that loader.
     */
    private void retryLoad(AdLoader targetLoader) {
        requestPending = true;
        String s = LOG_TAG
                + StringResolver.resolve("");
        updateCurrentLoader(targetLoader);
    }

    /**
     * The message object is the loader itself, so removeMessages(1, loader) in
     * handleLoaderBidResult cancels only that loader's timer.
     */
    private void scheduleLoaderTimeout(AdLoader loader) {
        Message msg = Message.obtain(messageHandler, 1, loader);
        messageHandler.sendMessageDelayed(msg, LOAD_TIMEOUT);
    }

    /**
     * Posted by loadAllLoaders to run after LOAD_TIMEOUT. In bidding mode resultReady means a
     * loader truly succeeded. In comparison mode it means any usable priced loader exists, which
     * also counts S2S loaders that only returned a price.
     */
    private void beginBidding() {
        loading = true;
        String s = LOG_TAG + StringResolver.resolve("") + LOAD_TIMEOUT;
        if (biddingEnabled) {
            resultReady = findBestSucceededLoader() != null;
            resolveBiddingAsync();
        } else {
            resultReady = hasLoadedLoader();
            startBiddingAsync();
        }
    }

    /**
     * Finds the runner-up price to pass to biddingECPMWin. An S2S bidding loader returns at once
     * if it has a price and either nothing better was seen or it beats the best so far. Other
     * loaders only become the best if they loaded successfully. Example: A loaded at 5, then S2S B
     * priced at 3, returns A. With S2S B at 7 instead, it returns B.
     */
    private AdLoader findHigherEcpmLoader(AdLoader currentLoader) {
        if (this.firstLoader == null) {
            return null;
        }
        AdLoader best = null;
        for (AdLoader loader = this.firstLoader; loader != null; loader = loader.getNextLoader()) {
            if (loader != currentLoader) {
                if (loader.isBiddingMode() && loader.isBiddingModeS2s()) {
                    if (best == null && loader.curADSourceEcpmPrice != null) {
                        return loader;
                    }
                    Double curADSourceEcpmPrice = loader.curADSourceEcpmPrice;
                    if (curADSourceEcpmPrice != null && curADSourceEcpmPrice > best.curADSourceEcpmPrice) {
                        return loader;
                    }
                }
                if (loader.mHasLoadResult && loader.loadSucceed && (best == null && loader.curADSourceEcpmPrice != null || loader.curADSourceEcpmPrice != null && loader.curADSourceEcpmPrice > best.curADSourceEcpmPrice)) {
                    best = loader;
                }
            }
        }
        return best;
    }

    private void checkBiddingResult() {
        String s = LOG_TAG + StringResolver.resolve("");
        // hasPendingLoader() here is true once every loader has a result or has timed out.
        boolean hasPending = loading || hasPendingLoader();
        boolean groupMissing = biddingGroup == null;
        boolean parentMissing = groupAttached && parentGroup == null;
        AdLoaderChain group = parentGroup;
        boolean parentBusy = group != null && (group.isBiddingActive() || parentGroup.pendingFinish);
        // Dispatch happens when there is no bidding group, when the group was attached as null, or
        // when the parent group is still bidding or pending finish.
        boolean ready = groupMissing || parentMissing || parentBusy;
        String s1 = LOG_TAG
                + StringResolver.resolve("")
                + hasPending + StringResolver.resolve("") + ready;
        if (hasPending && ready) {
            getStateHolder().dispatchState(stateKey);
            String s2 = LOG_TAG + StringResolver.resolve("");
        }
    }

    /**
     * Highest curADSourceEcpmPrice among usable loaders. Loaders with a null price are skipped,
     * and on a tie the earlier loader stays. Example: A at 4.0, B at 6.0, C at 6.0 returns B. It
     * returns null when no usable loader has a price.
     */
    private AdLoader findBestLoadedLoader() {
        if (this.firstLoader == null) {
            return null;
        }
        AdLoader best = null;
        for (AdLoader loader = this.firstLoader; loader != null; loader = loader.getNextLoader()) {
            if (isLoaderUsable(loader) && (best == null && loader.curADSourceEcpmPrice != null || loader.curADSourceEcpmPrice != null && loader.curADSourceEcpmPrice > best.curADSourceEcpmPrice)) {
                best = loader;
            }
        }
        return best;
    }

    /**
     * True when every visited loader has a result and none succeeded. An empty chain returns true.
     * At most 25 loaders are checked, so a longer chain whose first 25 all failed also returns
     * true, and only a log entry marks the cap.
     */
    private boolean allLoadersFinishedWithoutSuccess() {
        AdLoader current = this.firstLoader;
        int guard = 25;
        while (current != null && guard > 0) {
            if (!current.mHasLoadResult || current.loadSucceed) {
                return false;
            }
            guard--;
            current = current.getNextLoader();
        }
        if (guard == 0 && LogUtils.isLogEnable()) {
            String s = LOG_TAG
                    + StringResolver.resolve("");
            new Throwable();
        }
        return true;
    }

    /**
     * Like allLoadersFinishedWithoutSuccess but with no 25-loader cap. An S2S bidding loader that
     * obtained a price counts as not failed even without a load result.
     */
    private boolean isAllLoadFailed() {
        for (AdLoader loader = this.firstLoader; loader != null; loader = loader.getNextLoader()) {
            if (loader.isBiddingMode() && loader.isBiddingModeS2s() && loader.isBiddingStatusS2sGetPriceSuccess()) {
                return false;
            }
            if (!loader.mHasLoadResult || loader.loadSucceed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs on the UI thread, posted from update().
     */
    private void onEcpmUpdate(AbstractAdLoader.AdEvent event) {
        setEcpmAndResolve(event.ecpm);
    }

    /**
     * Resolution for the comparison mode (biddingEnabled false). It weighs the chain's best loaded
     * loader against a group candidate, applies the floor price, notifies winners and losers, and
     * delivers the result or a failure.
     */
    private void dispatchBidResult() {
        // After a result has been delivered, this only re-notifies currentLoader's own group of
        // its success, and skips that when currentLoader is already the active loader.
        if (requestFinished) {
            if (this.currentLoader != null) {
                AdLoader active = getActiveLoader();
                if (active != null && active == this.currentLoader) {
                    return;
                }
                if (this.currentLoader.getParentAdLoaderStratifyGroup() != null) {
                    this.currentLoader.getParentAdLoaderStratifyGroup().notifyLoaderSucceed(adConfig, this.currentLoader);
                    if (this.currentLoader.getTargetWorker() != null) {
                        this.currentLoader.getTargetWorker().onLoadFinished(adConfig);
                    }
                }
            }
            return;
        }
        // Nothing is decided before the timeout has run, a retry is pending, or bidding is active.
        if (!loading && !requestPending && !isBiddingActive()) {
            String s = LOG_TAG + StringResolver.resolve("");
            return;
        }
        String s = LOG_TAG + StringResolver.resolve("");
        // After updateCurrentLoader this stays null, which sends the flow to the failure or
        // fallback branch below.
        AdLoader bestLoaded = this.loaderDelivered ? null : findBestLoadedLoader();
        if (bestLoaded == null) {
            String s1 = LOG_TAG + StringResolver.resolve("");
        } else {
            String s1 = LOG_TAG + StringResolver.resolve("")
                    + bestLoaded.getPositionId() + StringResolver.resolve("") + bestLoaded.getEcpmByProperty();
        }
        AdLoader decisionLoader;
        boolean override;
        // Before a group is attached, the best loader is compared with the bidding group's cursor.
        // If it beats the cursor's current or next candidate, an override lets the chain decide
        // without waiting for the group.
        if (!groupAttached) {
            String s1 = LOG_TAG
                    + StringResolver.resolve("");
            if (bestLoaded != null) {
                AbstractAdLoader group = this.biddingGroup;
                if (group != null) {
                    AbstractAdLoader.LoaderCursor cursor = group.getCursor();
                    AdLoader currentCandidate = cursor.current;
                    decisionLoader = cursor.next;
                    double bestEcpm = bestLoaded.getEcpm();
                    if (currentCandidate != null) {
                        double currentEcpmValue = currentCandidate.getEcpm();
                        String s2 = LOG_TAG
                                + StringResolver.resolve("")
                                + currentCandidate.getPositionId() + StringResolver.resolve("") + currentEcpmValue;
                        // The best is below the current candidate. If that candidate has not
                        // loaded, the next candidate is tried instead. Example: best 5, current 8
                        // (not loaded), next 4 gives an override with the next as decisionLoader.
                        // With next at 6 there is no override and the method returns.
                        if (!(bestEcpm >= currentEcpmValue)) {
                            if (!currentCandidate.loadSucceed) {
                                if (decisionLoader == null) {
                                    String s3 = LOG_TAG
                                            + StringResolver.resolve("");
                                    currentCandidate = null;
                                    override = true;
                                } else {
                                    double nextEcpmValue = decisionLoader.getEcpm();
                                    String s3 = LOG_TAG
                                            + StringResolver.resolve("")
                                            + decisionLoader.getPositionId() + StringResolver.resolve("")
                                            + nextEcpmValue;
                                    if (bestEcpm >= nextEcpmValue) {
                                        String s4 = LOG_TAG
                                                + StringResolver.resolve("");
                                        currentCandidate = decisionLoader;
                                        override = true;
                                    } else {
                                        currentCandidate = null;
                                        override = false;
                                    }
                                }
                            } else {
                                currentCandidate = null;
                                override = false;
                            }
                        } else {
                            String s3 = LOG_TAG
                                    + StringResolver.resolve("");
                            // The best is at least the current candidate's eCPM, so that candidate
                            // becomes decisionLoader at the assignment below.
                            override = true;
                        }
                        decisionLoader = currentCandidate;
                    } else if (decisionLoader != null) {
                        double nextEcpmValue = decisionLoader.getEcpm();
                        String s2 = LOG_TAG + StringResolver.resolve("")
                                + decisionLoader.getPositionId() + StringResolver.resolve("") + nextEcpmValue;
                        if (bestEcpm >= nextEcpmValue) {
                            String s3 = LOG_TAG
                                    + StringResolver.resolve("");
                            override = true;
                        } else {
                            decisionLoader = null;
                            override = false;
                        }
                    } else {
                        decisionLoader = null;
                        override = false;
                    }
                } else {
                    decisionLoader = null;
                    override = false;
                }
            } else {
                decisionLoader = null;
                override = false;
            }
            // Without an override the method returns and waits. bindBiddingGroup triggers
            // resolution again once the group reports.
            if (!override) {
                return;
            }
        } else {
            decisionLoader = null;
            override = false;
        }
        // From here on, a missing override always means the group is attached, because the
        // unattached case has already returned.
        if (bestLoaded != null) {
            String s1 = LOG_TAG + StringResolver.resolve("");
            // With the floor price disabled the result proceeds at once. When it is enabled, it
            // proceeds only if there is no floor price or the best meets it.
            boolean proceed = !this.adWorker.isFloorPriceEnabled();
            boolean floorPriceEnabled = this.adWorker.isFloorPriceEnabled();
            Double floorPrice = this.adWorker.getFloorPrice();
            if (floorPriceEnabled) {
                // The best loader is below the floor. Every bidding loader that competed is told
                // it lost, bidding is closed, and currentLoader, if any, is restarted in its own
                // group as the fallback.
                if (floorPrice != null && bestLoaded.getEcpmByProperty() < floorPrice) {
                    String s2 = LOG_TAG
                            + StringResolver.resolve("")
                            + bestLoaded.positionId + StringResolver.resolve("")
                            + this.adWorker.getFloorPrice() + StringResolver.resolve("");
                    for (AdLoader loser = this.firstLoader; loser != null; loser = loser.getNextLoader()) {
                        if (loser.isBiddingMode()) {
                            if (loser.isBiddingModeS2s()) {
                                loser.biddingECPMLoss(bestLoaded);
                            } else if (loser.mHasLoadResult && loser.loadSucceed) {
                                loser.biddingECPMLoss(bestLoaded);
                            }
                        }
                    }
                    markBiddingState(false);
                    resultReady = true;
                    needReport = false;
                    AdLoader current = this.currentLoader;
                    if (current != null) {
                        AdLoaderChain chain = current.getParentAdLoaderStratifyGroup();
                        if (chain != null) {
                            logBuilder.append(StringResolver.resolve(""));
                            chain.switchLoader(this.currentLoader, false);
                        }
                        startLoader(this.currentLoader);
                    }
                } else {
                    String s2 = LOG_TAG
                            + StringResolver.resolve("")
                            + this.adWorker.getFloorPrice();
                    proceed = true;
                }
            }
            if (proceed) {
                // Reached only when attached with no override, so this means the group supplied a
                // current loader through bindBiddingGroup and the two are compared directly.
                if (!override && (!groupAttached || !noParentGroup)) {
                    String s2 = LOG_TAG
                            + StringResolver.resolve("")
                            + bestLoaded.getEcpmByProperty()
                            + StringResolver.resolve("")
                            + this.currentLoader.getEcpmByProperty();
                    // Ties go to the chain. Example: best 6 and current 6 means the best wins. The
                    // runner-up reported is the higher loader only if it strictly beats
                    // currentLoader, otherwise currentLoader.
                    if (bestLoaded.getEcpmByProperty() >= this.currentLoader.getEcpmByProperty()) {
                        String s3 = LOG_TAG
                                + StringResolver.resolve("");
                        AdLoader higher = findHigherEcpmLoader(bestLoaded);
                        AdLoader current = this.currentLoader;
                        bestLoaded.biddingECPMWin(higher == null
                                || !(higher.getEcpmByProperty() > this.currentLoader.getEcpmByProperty()) ? current
                                : higher);
                        if (bestLoaded.isBiddingMode() && bestLoaded.isBiddingModeS2s()) {
                            needReport = true;
                        }
                        startLoader(bestLoaded);
                    } else {
                        // The group's loader wins. If the floor price is set and the chain's best
                        // still meets it, the best is switched in as well. An unloaded S2S best
                        // then gets a material request with retryLoad as its timeout, and a loaded
                        // normal best is marked succeeded.
                        String s3 = LOG_TAG
                                + StringResolver.resolve("");
                        resultReady = true;
                        if (this.adWorker.isFloorPriceEnabled() && this.adWorker.getFloorPrice() != null
                                && bestLoaded.getEcpm() >= this.adWorker.getFloorPrice()) {
                            String s4 = LOG_TAG
                                    + StringResolver.resolve("")
                                    + this.adWorker.getFloorPrice();
                            logBuilder.append(StringResolver.resolve(""));
                            switchLoader(bestLoaded, false);
                            bestLoaded.biddingECPMWin(null);
                            if (bestLoaded.isBiddingModeS2s()) {
                                if (!bestLoaded.loadSucceed) {
                                    requestFinished = true;
                                    waitingLoader = bestLoaded;
                                    mainHandler.postDelayed(() -> retryLoad(bestLoaded), LOAD_TIMEOUT);
                                    ((S2sLoader) bestLoaded).startRequest();
                                }
                            } else if (bestLoaded.loadSucceed) {
                                String s5 = LOG_TAG
                                        + StringResolver.resolve("");
                                notifyLoaderSucceed(adConfig, bestLoaded);
                                markSucceed(bestLoaded);
                            }
                        }
                        AdLoader current = this.currentLoader;
                        if (current != null) {
                            AdLoaderChain chain = current.getParentAdLoaderStratifyGroup();
                            if (chain != null) {
                                logBuilder.append(StringResolver.resolve(""));
                                chain.switchLoader(this.currentLoader, false);
                            }
                        }
                        // The group's loader is restarted whether or not the floor-price branch
                        // above ran.
                        startLoader(this.currentLoader);
                    }
                } else {
                    // Either there is an override or there is no group loader, so the chain's best
                    // wins. decisionLoader is reported as runner-up only if it has a result and
                    // either no higher loader exists or it strictly beats that one. Otherwise the
                    // higher loader is reported, which may be null.
                    if (override) {
                        String s2 = LOG_TAG + StringResolver.resolve("");
                    }
                    if (groupAttached && noParentGroup) {
                        String s2 = LOG_TAG + StringResolver.resolve("");
                    }
                    AdLoader higher = findHigherEcpmLoader(bestLoaded);
                    bestLoaded.biddingECPMWin(decisionLoader == null || !decisionLoader.mHasLoadResult
                            || higher != null && !(decisionLoader.getEcpmByProperty() > higher.getEcpmByProperty())
                            ? higher : decisionLoader);
                    if (bestLoaded.isBiddingMode() && bestLoaded.isBiddingModeS2s()) {
                        needReport = true;
                    }
                    startLoader(bestLoaded);
                }
            }
        } else {
            String s1 = LOG_TAG + StringResolver.resolve("");
            // No loaded loader and no group loader leads to final delivery. A result counts as
            // cached if the active loader is still present after setActiveLoader(null), and
            // otherwise the failure callback is posted.
            if (noParentGroup) {
                dispatchBidEvent();
                setActiveLoader(null);
                if (getActiveLoader() != null) {
                    usedCachedLoader = true;
                    String s2 = LOG_TAG
                            + StringResolver.resolve("");
                    ThreadUtils.runInUIThread(() -> notifyCachedLoaded());
                } else {
                    String s2 = LOG_TAG
                            + StringResolver.resolve("")
                            + loadFailedMessage;
                    String s3 = LOG_TAG
                            + StringResolver.resolve("");
                    ThreadUtils.runInUIThread(() -> notifyAdFailed());
                }
                requestFinished = true;
                AdWorker worker = this.adWorker;
                if (worker != null) {
                    worker.onLoadFinished(adConfig);
                }
                return;
            }
            // No loaded loader, but the group has one, so the group's currentLoader is restarted
            // as the result.
            String s2 = LOG_TAG + StringResolver.resolve("") + loadFailedMessage;
            resultReady = true;
            AdLoader current = this.currentLoader;
            if (current != null) {
                AdLoaderChain chain = current.getParentAdLoaderStratifyGroup();
                if (chain != null) {
                    logBuilder.append(StringResolver.resolve(""));
                    chain.switchLoader(this.currentLoader, false);
                }
            }
            startLoader(this.currentLoader);
        }
        // Informs the losing bidders once a winner is available through getSucceedLoader.
        settleBidding();
        if (needReport) {
            String s1 = LOG_TAG + StringResolver.resolve("");
            AdLoader bestS2s = getSucceedLoader();
            if (bestS2s == null && !resultReady) {
                String s2 = LOG_TAG
                        + StringResolver.resolve("");
            }
            // An S2S winner whose material has not loaded yet is not delivered now. Material is
            // requested, requestFinished holds off other paths, and onS2sRetry runs after
            // LOAD_TIMEOUT unless onLoaderResultUpdate cancels it.
            if (bestS2s instanceof S2sLoader && bestS2s.isBiddingMode() && bestS2s.isBiddingModeS2s()
                    && !bestS2s.loadSucceed) {
                String s2 = LOG_TAG
                        + StringResolver.resolve("");
                pendingS2sLoader = bestS2s;
                requestFinished = true;
                mainHandler.postDelayed(() -> onS2sRetry(), LOAD_TIMEOUT);
                ((S2sLoader) pendingS2sLoader).startRequest();
                pendingS2sLoader.mStatisticsAdBean.setS2sStartRequestMaterialTime(SystemClock.uptimeMillis());
                return;
            }
        }
        AdLoader activeLoader = getActiveLoader();
        // The subclass hook runs only for bidding or multilevel winners.
        if (activeLoader != null && (activeLoader.isBiddingMode() || activeLoader.isMultilevelMode())) {
            onBidResolved(activeLoader, this.currentLoader);
        }
        dispatchBidEvent();
        String s1 = activeLoader != null
                ? StringResolver.resolve("") + activeLoader.getSceneAdId()
                + StringResolver.resolve("") + activeLoader.getPositionId()
                + StringResolver.resolve("") + activeLoader.getEcpmByProperty()
                + StringResolver.resolve("") : "";
        String s2 = LOG_TAG + StringResolver.resolve("") + s1;
        String s3 = LOG_TAG
                + StringResolver.resolve("");
        setActiveLoader(activeLoader);
        AdLoader activeAfterUpdate = getActiveLoader();
        String s4 = activeAfterUpdate != null
                ? StringResolver.resolve("") + activeAfterUpdate.getSceneAdId()
                + StringResolver.resolve("") + activeAfterUpdate.getPositionId()
                + StringResolver.resolve("") + activeAfterUpdate.getEcpmByProperty()
                + StringResolver.resolve("") : "";
        String s5 = LOG_TAG + StringResolver.resolve("") + s4;
        // The listener is notified on the UI thread, and only then are requestFinished and the
        // worker's load-finished set.
        ThreadUtils.runInUIThread(() -> notifyAdLoadedInfo());
        requestFinished = true;
        AdWorker worker = this.adWorker;
        if (worker != null) {
            worker.onLoadFinished(adConfig);
        }
    }

    /**
     * Appends the active loader's source, priority, weight, worker debug info and position to the
     * worker's debug log, then calls onAdLoaded. finishBidding uses it.
     */
    private void reportAndNotifyLoaded() {
        AdLoader activeLoader = getActiveLoader();
        AdWorker worker = this.adWorker;
        if (worker != null && activeLoader != null) {
            worker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getSource().getSourceType());
            this.adWorker.appendDebugMessage(StringResolver.resolve("")
                    + activeLoader.getPriorityS());
            this.adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getWeightL());
            this.adWorker.appendDebugMessage(StringResolver.resolve("")
                    + this.adWorker.getDebugInfo());
            this.adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getPositionId());
        }
        String s = LOG_TAG + StringResolver.resolve("");
        IAdListener listener = this.listener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /**
     * Handles an external eCPM. The value is always stored for resolveBidding, but it acts here
     * only while resolution is open, the timeout has not run, and every loader has settled.
     */
    private void setEcpmAndResolve(double receivedEcpm) {
        this.currentEcpm = receivedEcpm;
        if (requestFinished) {
            String s = LOG_TAG + StringResolver.resolve("")
                    + receivedEcpm
                    + StringResolver.resolve("");
            return;
        }
        if (loading) {
            String s = LOG_TAG + StringResolver.resolve("")
                    + receivedEcpm
                    + StringResolver.resolve("");
            return;
        }
        if (!hasPendingLoader()) {
            String s = LOG_TAG + StringResolver.resolve("")
                    + receivedEcpm
                    + StringResolver.resolve("");
            return;
        }
        AdLoader matched = findBestSucceededLoader();
        if (matched != null) {
            // The chain's best successful loader wins when it is at least the received price and
            // that price is non-negative. Example: received 3.0 and best 4.5 starts the best and
            // finishes. Received 5.0 does nothing here.
            if (matched.getEcpmByProperty() >= receivedEcpm && receivedEcpm >= 0.0) {
                String s = LOG_TAG + StringResolver.resolve("")
                        + receivedEcpm + StringResolver.resolve("")
                        + matched.getEcpmByProperty() + StringResolver.resolve("");
                startLoader(matched);
                finishBidding();
            } else {
                String s = LOG_TAG + StringResolver.resolve("")
                        + receivedEcpm + StringResolver.resolve("")
                        + matched.getEcpmByProperty()
                        + StringResolver.resolve("");
            }
        } else {
            String s = LOG_TAG + StringResolver.resolve("")
                    + receivedEcpm
                    + StringResolver.resolve("");
        }
    }

    /**
     * Failure callback posted from dispatchBidResult when nothing loaded and there is no group
     * loader.
     */
    private void notifyAdFailed() {
        AdWorker worker = this.adWorker;
        if (worker != null) {
            worker.appendDebugMessage(StringResolver.resolve(""));
        }
        String s = LOG_TAG + StringResolver.resolve("");
        IAdListener listener = this.listener;
        if (listener != null) {
            listener.onAdFailed(StringResolver.resolve(""));
        }
    }

    /**
     * Shared delivery step of the bidding path. It runs the subclass hook, posts the loaded
     * notification, and marks the request finished.
     */
    private void finishBidding() {
        AdLoader activeLoader = getActiveLoader();
        if (activeLoader != null && (activeLoader.isBiddingMode() || activeLoader.isMultilevelMode())) {
            onBidResolved(activeLoader, currentLoader);
        }
        String s = activeLoader != null
                ? StringResolver.resolve("") + activeLoader.getSceneAdId()
                + StringResolver.resolve("") + activeLoader.getPositionId()
                + StringResolver.resolve("") + activeLoader.getEcpmByProperty()
                + StringResolver.resolve("") : "";
        String s1 = LOG_TAG + StringResolver.resolve("") + s;
        String s2 = LOG_TAG
                + StringResolver.resolve("");
        dispatchBidEvent();
        setActiveLoader(activeLoader);
        AdLoader activeLoader2 = getActiveLoader();
        String s3 = activeLoader2 != null
                ? StringResolver.resolve("") + activeLoader2.getSceneAdId()
                + StringResolver.resolve("") + activeLoader2.getPositionId()
                + StringResolver.resolve("") + activeLoader2.getEcpmByProperty()
                + StringResolver.resolve("") : "";
        String s4 = LOG_TAG + StringResolver.resolve("") + s3;
        ThreadUtils.runInUIThread(() -> reportAndNotifyLoaded());
        requestFinished = true;
        AdWorker worker = this.adWorker;
        if (worker != null) {
            worker.onLoadFinished(adConfig);
        }
        String s5 = LOG_TAG + StringResolver.resolve("");
    }

    private boolean hasLoadedLoader() {
        return findBestLoadedLoader() != null;
    }

    /**
     * Failure callback posted from resolveBidding when nothing succeeded and there is no group
     * loader.
     */
    private void notifyAdFailedUi() {
        AdWorker worker = this.adWorker;
        if (worker != null) {
            worker.appendDebugMessage(StringResolver.resolve(""));
        }
        String s = LOG_TAG + StringResolver.resolve("");
        IAdListener listener = this.listener;
        if (listener != null) {
            listener.onAdFailed(StringResolver.resolve(""));
        }
    }

    /**
     * Handles the group event. The group's active loader becomes currentLoader, and resolution is
     * rerun only while bidding is active, because an earlier unattached pass may have returned
     * waiting for this.
     */
    private void bindBiddingGroup(AbstractAdLoader group) {
        parentGroup = group;
        groupAttached = true;
        if (group == null) {
            noParentGroup = true;
        } else {
            currentLoader = group.getActiveLoader();
            noParentGroup = currentLoader == null;
        }
        if (isBiddingActive()) {
            if (biddingEnabled) {
                resolveBiddingAsync();
            } else {
                startBiddingAsync();
            }
        } else {
            String s = LOG_TAG
                    + StringResolver.resolve("");
        }
    }

    /**
     * Loaded notification used by dispatchBidResult, with the same debug trail as
     * reportAndNotifyLoaded.
     */
    private void notifyAdLoadedInfo() {
        AdLoader activeLoader = getActiveLoader();
        AdWorker worker = this.adWorker;
        if (worker != null && activeLoader != null) {
            worker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getSource().getSourceType());
            this.adWorker.appendDebugMessage(StringResolver.resolve("")
                    + activeLoader.getPriorityS());
            this.adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getWeightL());
            this.adWorker.appendDebugMessage(StringResolver.resolve("")
                    + this.adWorker.getDebugInfo());
            this.adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getPositionId());
        }
        String s = LOG_TAG + StringResolver.resolve("");
        IAdListener listener = this.listener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /**
     * True when every loader has a result or is an S2S loader whose material timeout fired. An
     * empty chain returns true. Example: A has a result and S2S B is marked TRUE, so true. B
     * marked FALSE without a result gives false. At most 25 loaders are checked.
     */
    private boolean hasPendingLoader() {
        AdLoader loader = this.firstLoader;
        int guard = 25;
        while (loader != null && guard > 0) {
            Boolean timedOut = loaderBiddingStatus.get(loader);
            // A timed-out S2S loader no longer blocks the result
            boolean waitingS2s = loader.isBiddingModeS2s() && Boolean.TRUE.equals(timedOut);
            if (!loader.mHasLoadResult && !waitingS2s) {
                return false;
            }
            guard--;
            loader = loader.getNextLoader();
        }
        if (guard == 0 && LogUtils.isLogEnable()) {
            String s = LOG_TAG + StringResolver.resolve("");
            new Throwable();
        }
        return true;
    }

    /**
     * Loaded callback used when resolveBidding finds an active loader after clearing it.
     */
    private void notifyAdLoadedOnly() {
        String s = LOG_TAG + StringResolver.resolve("");
        IAdListener listener = this.listener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /**
     * Copies the group owner's log, when present, into this chain's log.
     */
    private void appendGroupLog(AbstractAdLoader owner) {
        StringBuffer logBuffer = owner != null ? owner.getLog() : null;
        if (logBuffer != null) {
            logBuilder.append(StringResolver.resolve(""));
            logBuilder.append(logBuffer);
            logBuilder.append(StringResolver.resolve(""));
        }
    }

    /**
     * Like findBestLoadedLoader, but it also requires a real successful load, so S2S loaders that
     * only have a price are excluded. It checks at most 25 loaders, and the earlier loader wins on
     * equal price.
     */
    private AdLoader findBestSucceededLoader() {
        if (this.firstLoader == null) {
            return null;
        }
        AdLoader bestSucceeded = null;
        AdLoader loader = this.firstLoader;
        int guard = 25;
        while (loader != null && guard > 0) {
            if (isLoaderUsable(loader) && loader.mHasLoadResult && loader.loadSucceed) {
                if (bestSucceeded == null && loader.curADSourceEcpmPrice != null) {
                    bestSucceeded = loader;
                } else if (loader.curADSourceEcpmPrice != null && loader.curADSourceEcpmPrice > bestSucceeded.curADSourceEcpmPrice) {
                    bestSucceeded = loader;
                }
            }
            guard--;
            loader = loader.getNextLoader();
        }
        if (guard == 0 && LogUtils.isLogEnable()) {
            String s = LOG_TAG + StringResolver.resolve("");
            new Throwable();
        }
        return bestSucceeded;
    }

    /**
     * Resolution for the bidding mode. It chooses between the chain's best successful loader, an
     * external eCPM and the group's currentLoader, then finishes through finishBidding.
     */
    private void resolveBidding() {
        // Once finished, a later call only reports load-finished to the state holder.
        if (requestFinished) {
            String s = LOG_TAG
                    + StringResolver.resolve("");
            if (getStateHolder() != null) {
                getStateHolder().onLoadFinished(adConfig);
            }
            return;
        }
        if (!loading && !isBiddingActive()) {
            String s = LOG_TAG
                    + StringResolver.resolve("");
            return;
        }
        String s = LOG_TAG + StringResolver.resolve("");
        AdLoader bestLoaded = findBestLoadedLoader();
        AdLoader bestSucceeded = findBestSucceededLoader();
        if (bestSucceeded == null) {
            String s1 = LOG_TAG + StringResolver.resolve("");
        } else {
            String s1 = LOG_TAG + StringResolver.resolve("")
                    + bestSucceeded.getPositionId() + StringResolver.resolve("")
                    + bestSucceeded.getEcpmByProperty();
        }
        boolean decisionMade;
        boolean replaced;
        // Without a group, it decides only when an external eCPM has arrived and the best
        // successful loader matches or beats it. Example: external 2.0 and best 3.0 decides. With
        // no external price it returns and waits.
        if (!groupAttached) {
            String s1 = LOG_TAG
                    + StringResolver.resolve("");
            double bestEcpm;
            if (currentEcpm >= 0.0 && bestSucceeded != null && (bestEcpm = bestSucceeded.getEcpmByProperty()) >= currentEcpm) {
                String s2 = LOG_TAG + StringResolver.resolve("") + bestEcpm
                        + StringResolver.resolve("") + currentEcpm
                        + StringResolver.resolve("");
                decisionMade = true;
            } else {
                decisionMade = false;
            }
            if (!decisionMade) {
                String s2 = LOG_TAG
                        + StringResolver.resolve("");
                return;
            }
            replaced = false;
        } else {
            // With a group, that group's loader is kept when its getEcpm() strictly beats the best
            // loaded price. Example: current 7 and best 5 keeps current.
            boolean hasLoaded = bestLoaded != null;
            replaced = hasLoaded && !noParentGroup && this.currentLoader.getEcpm() > bestLoaded.getEcpmByProperty();
            if (replaced) {
                String s1 = LOG_TAG + StringResolver.resolve("")
                        + this.currentLoader.getEcpm() + StringResolver.resolve("")
                        + bestLoaded.getEcpmByProperty() + StringResolver.resolve("");
            } else if (!hasLoaded) {
                String s1 = LOG_TAG
                        + StringResolver.resolve("");
            }
            decisionMade = false;
        }
        if (replaced) {
            String s1 = LOG_TAG + StringResolver.resolve("")
                    + this.currentLoader.getEcpm() + StringResolver.resolve("")
                    + bestLoaded.getEcpmByProperty() + StringResolver.resolve("");
            resultReady = true;
            AdLoaderChain chain = this.currentLoader.getParentAdLoaderStratifyGroup();
            if (chain != null) {
                logBuilder.append(StringResolver.resolve(""));
                chain.switchLoader(this.currentLoader, false);
            }
            startLoader(this.currentLoader);
        } else if (decisionMade) {
            if (bestSucceeded.isBiddingMode() && bestSucceeded.isBiddingModeS2s()) {
                needReport = true;
            }
            startLoader(bestSucceeded);
        } else {
            // Falls through only once every loader has settled, and otherwise waits for more
            // callbacks.
            if (!hasPendingLoader()) {
                String s1 = LOG_TAG
                        + StringResolver.resolve("");
                return;
            }
            if (bestSucceeded != null) {
                String s1 = LOG_TAG + StringResolver.resolve("");
                if (groupAttached && noParentGroup) {
                    String s2 = LOG_TAG + StringResolver.resolve("");
                    if (bestSucceeded.isBiddingMode() && bestSucceeded.isBiddingModeS2s()) {
                        needReport = true;
                    }
                    startLoader(bestSucceeded);
                } else {
                    String s2 = LOG_TAG
                            + StringResolver.resolve("")
                            + bestSucceeded.getEcpmByProperty()
                            + StringResolver.resolve("")
                            + this.currentLoader.getEcpmByProperty();
                    // Ties go to the chain's loader, and a strictly higher group loader is
                    // restarted instead.
                    if (bestSucceeded.getEcpmByProperty() >= this.currentLoader.getEcpmByProperty()) {
                        String s3 = LOG_TAG
                                + StringResolver.resolve("");
                        if (bestSucceeded.isBiddingMode() && bestSucceeded.isBiddingModeS2s()) {
                            needReport = true;
                        }
                        startLoader(bestSucceeded);
                    } else {
                        String s3 = LOG_TAG
                                + StringResolver.resolve("");
                        resultReady = true;
                        AdLoader current = this.currentLoader;
                        if (current != null) {
                            AdLoaderChain chain = current.getParentAdLoaderStratifyGroup();
                            if (chain != null) {
                                logBuilder.append(StringResolver.resolve(""));
                                chain.switchLoader(this.currentLoader, false);
                            }
                        }
                        startLoader(this.currentLoader);
                    }
                }
            } else {
                String s1 = LOG_TAG
                        + StringResolver.resolve("");
                // Nothing succeeded and there is no group loader, so the load ends here with
                // either the loaded or the failed callback.
                if (noParentGroup) {
                    dispatchBidEvent();
                    setActiveLoader(null);
                    if (getActiveLoader() != null) {
                        String s2 = LOG_TAG
                                + StringResolver.resolve("");
                        ThreadUtils.runInUIThread(() -> notifyAdLoadedOnly());
                    } else {
                        String s2 = LOG_TAG
                                + StringResolver.resolve("")
                                + loadFailedMessage;
                        String s3 = LOG_TAG
                                + StringResolver.resolve("");
                        ThreadUtils.runInUIThread(() -> notifyAdFailedUi());
                    }
                    requestFinished = true;
                    AdWorker worker = this.adWorker;
                    if (worker != null) {
                        worker.onLoadFinished(adConfig);
                    }
                    return;
                }
                String s2 = LOG_TAG + StringResolver.resolve("") + loadFailedMessage;
                resultReady = true;
                AdLoader current = this.currentLoader;
                if (current != null) {
                    AdLoaderChain chain = current.getParentAdLoaderStratifyGroup();
                    if (chain != null) {
                        logBuilder.append(StringResolver.resolve(""));
                        chain.switchLoader(this.currentLoader, false);
                    }
                }
                startLoader(this.currentLoader);
            }
        }
        // Unlike dispatchBidResult, this only records the S2S winner as pendingS2sLoader and does
        // not request material.
        if (needReport) {
            AdLoader bestS2s = getSucceedLoader();
            if (bestS2s instanceof S2sLoader && bestS2s.isBiddingMode() && bestS2s.isBiddingModeS2s()) {
                pendingS2sLoader = bestS2s;
            }
        }
        finishBidding();
    }

    /**
     * Posted LOAD_TIMEOUT after an S2S material request. It reopens resolution for that loader.
     */
    private void onS2sRetry() {
        requestPending = true;
        String s = LOG_TAG
                + StringResolver.resolve("");
        updateCurrentLoader(pendingS2sLoader);
    }

    /**
     * Loaded notification for a pending S2S loader whose material arrived.
     */
    private void notifyS2sLoaded() {
        if (adWorker != null) {
            AdLoader activeLoader = getActiveLoader();
            if (activeLoader != null) {
                adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getSource().getSourceType());
                adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getPriorityS());
                adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getWeightL());
                adWorker.appendDebugMessage(StringResolver.resolve("") + adWorker.getDebugInfo());
                adWorker.appendDebugMessage(StringResolver.resolve("") + activeLoader.getPositionId());
            }
        }
        if (listener != null) {
            String s = LOG_TAG + StringResolver.resolve("");
            listener.onAdLoaded();
        }
    }

    private void notifyCachedLoaded() {
        String s = LOG_TAG + StringResolver.resolve("");
        IAdListener listener = this.listener;
        if (listener != null) {
            listener.onAdLoaded();
        }
    }

    /**
     * Reopens resolution. It clears requestFinished and resultReady, and sets loaderDelivered so
     * dispatchBidResult skips the chain's best on the next pass.
     */
    private void updateCurrentLoader(AdLoader loader) {
        if (loader != null) {
            logBuilder.append(StringResolver.resolve(""));
            logLoader(loader);
        }
        requestFinished = false;
        resultReady = false;
        loaderDelivered = true;
        if (biddingEnabled) {
            resolveBiddingAsync();
        } else {
            startBiddingAsync();
        }
    }

    /**
     * The winner comes from getSucceedLoader, so nothing happens until resultReady is set. S2S
     * bidding losers are always told, other bidding losers only if they loaded successfully.
     * resolvedFlag is set only after a winner exists, so earlier calls without one may run again
     * later.
     */
    private void settleBidding() {
        if (resolvedFlag) {
            return;
        }
        String s = LOG_TAG + StringResolver.resolve("");
        if (this.firstLoader == null) {
            return;
        }
        AdLoader winner = getSucceedLoader();
        if (winner == null) {
            return;
        }
        for (AdLoader loader = this.firstLoader; loader != null; loader = loader.getNextLoader()) {
            if (loader != winner && loader.isBiddingMode()) {
                if (loader.isBiddingModeS2s()) {
                    loader.biddingECPMLoss(winner);
                } else if (loader.mHasLoadResult && loader.loadSucceed) {
                    loader.biddingECPMLoss(winner);
                }
            }
        }
        markBiddingState(false);
        startLoader(winner);
        String s1 = LOG_TAG + StringResolver.resolve("");
        resolvedFlag = true;
    }

    /**
     * Returns nothing until resultReady. With a first loader it delegates to that loader's succeed
     * lookup. Only with an empty chain and switchLoader set does it pick and start the next
     * loader.
     */
    @Override
    public AdLoader getLoader(boolean switchLoader) {
        if (resultReady) {
            AdLoader first = this.firstLoader;
            if (first != null) {
                return first.getSucceedLoader();
            }
            if (!switchLoader) {
                return null;
            }
            AdLoader next = pickNextLoader(false);
            if (next != null) {
                String s = LOG_TAG + StringResolver.resolve("")
                        + next.getPositionId();
                startLoader(next);
                return getActiveLoader();
            }
        }
        return null;
    }

    /**
     * Per-loader callback for the bidding mode. It separates late results, timeout-phase results,
     * S2S price-only results that still need material, and final results that may trigger
     * resolution.
     */
    protected void handleLoaderBidResult(AdLoader loader) {
        if (isDestroyed()) {
            return;
        }
        Boolean timedOut = loaderBiddingStatus.get(loader);
        if (loader.loadSucceed) {
            boolean lateResult;
            // A success from a timed-out S2S loader, or from any bidding or multilevel loader
            // after the timeout, is only reported to the group.
            if (loader.isBiddingModeS2s() && Boolean.TRUE.equals(timedOut)) {
                loaderBiddingStatus.remove(loader);
                lateResult = true;
            } else {
                lateResult = (loader.isBiddingMode() || loader.isMultilevelMode()) && loading;
            }
            if (lateResult) {
                String s = logTag + StringResolver.resolve("")
                        + loader.getPositionId();
                logBuilder.append(StringResolver.resolve(""));
                logLoader(loader);
                notifyLoaderSucceed(adConfig, loader);
                if (requestFinished) {
                    AdWorker worker = this.adWorker;
                    if (worker != null) {
                        worker.onLoadFinished(adConfig);
                    }
                }
                return;
            }
        }
        // After the timeout, an S2S loader that obtained a price without a material request is
        // reported to statistics with code 500, and the result is otherwise ignored.
        if (loading) {
            if (loader.isBiddingModeS2s() && loader.isBiddingStatusS2sGetPriceSuccess() && !loaderBiddingStatus.containsKey(loader)) {
                long finishTime = SystemClock.uptimeMillis();
                loader.getStatisticsAdBean().setFinishRequestTime(finishTime);
                if (loader.isBiddingModeS2s()) {
                    loader.getStatisticsAdBean().setS2sRequestPriceTime(finishTime);
                }
                String s = LOG_TAG + StringResolver.resolve("");
                StatisticsReporter.report(loader.getStatisticsAdBean(), 500,
                        StringResolver.resolve(""));
            } else {
                String s = LOG_TAG + StringResolver.resolve("");
            }
            return;
        }
        // Once every loader has settled during active bidding, delayed tasks are cancelled and one
        // resolution is posted.
        if (isBiddingActive()) {
            mainHandler.removeCallbacksAndMessages(null);
            if (!timeoutHandled && !hasPendingLoader()) {
                timeoutHandled = true;
                String s = LOG_TAG
                        + StringResolver.resolve("");
                resolveBiddingAsync();
            }
        }
        // An S2S bidding loader with only a price gets its material requested, its entry marked
        // FALSE and its own timeout armed. Its next callback re-enters as a final result.
        if (!loaderBiddingStatus.containsKey(loader) && loader instanceof S2sLoader && loader.isBiddingMode()
                && loader.isBiddingModeS2s() && !loader.loadSucceed && !loader.hasCallBackADLoadORADFailed) {
            loaderBiddingStatus.put(loader, Boolean.FALSE);
            scheduleLoaderTimeout(loader);
            String s = LOG_TAG + StringResolver.resolve("") + loader.getSceneAdId()
                    + StringResolver.resolve("") + loader.getPositionId()
                    + StringResolver.resolve("");
            ((S2sLoader) loader).startRequest();
            loader.mStatisticsAdBean.setS2sStartRequestMaterialTime(SystemClock.uptimeMillis());
            return;
        }
        String s = LOG_TAG + StringResolver.resolve("") + loader.getSceneAdId()
                + StringResolver.resolve("") + loader.getPositionId()
                + StringResolver.resolve("");
        // Final result: the loader's own timeout is cancelled and its status entry dropped.
        messageHandler.removeMessages(1, loader);
        loaderBiddingStatus.remove(loader);
        if (isLoaderUsable(loader)) {
            if (loader.loadSucceed) {
                markSucceed(loader);
                logBuilder.append(StringResolver.resolve(""));
                switchLoader(loader, false);
                notifyLoaderSucceed(adConfig, loader);
                logBuilder.append(StringResolver.resolve(""));
                notifyFinishedLoader(loader);
            }
            // The best successful loader is moved under this chain and started, unless a result
            // has already been delivered.
            AdLoader alternative = findBestSucceededLoader();
            if (alternative != null) {
                alternative.setParentAdLoaderStratifyGroup(this);
                String s1 = LOG_TAG
                        + StringResolver.resolve("")
                        + alternative.getPositionId() + StringResolver.resolve("")
                        + alternative.getEcpmByProperty();
                if (!requestFinished) {
                    logBuilder.append(StringResolver.resolve(""));
                    switchLoader(alternative, false);
                    startLoader(alternative);
                }
            }
            if (hasPendingLoader()) {
                mainHandler.removeCallbacksAndMessages(null);
                if (alternative != null) {
                    resultReady = true;
                    String s1 = LOG_TAG + alternative.getPositionId() + StringResolver.resolve("")
                            + alternative.getSource().getSourceType()
                            + StringResolver.resolve("")
                            + alternative.getParentAdLoaderStratifyGroup();
                }
                resolveBiddingAsync();
            } else {
                String s1 = LOG_TAG
                        + StringResolver.resolve("");
            }
            return;
        }
        // An unusable result still allows resolution when every loader has settled and some other
        // loader succeeded.
        if (hasPendingLoader() && findBestSucceededLoader() != null) {
            mainHandler.removeCallbacksAndMessages(null);
            resultReady = true;
            resolveBiddingAsync();
            return;
        }
        // Every loader failed, so bidding is marked active again and resolution is retried.
        if (allLoadersFinishedWithoutSuccess()) {
            mainHandler.removeCallbacksAndMessages(null);
            String s1 = LOG_TAG + StringResolver.resolve("");
            markBiddingState(true);
            retryBidding();
        }
    }

    @Override
    protected void onLoaderLoadFinished(AdLoader loader) {
        String s = LOG_TAG + StringResolver.resolve("") + loader.getIndex()
                + StringResolver.resolve("") + loader.getPositionId()
                + StringResolver.resolve("");
        logBuilder.append(StringResolver.resolve("")).append(loader.getPositionId())
                .append(StringResolver.resolve("")).append(loader.getWeightL())
                .append(StringResolver.resolve(""));
        // Routes to the bidding or comparison callback, then lets dispatchBidEvent report state.
        if (biddingEnabled) {
            handleLoaderBidResult(loader);
        } else {
            onLoaderResultUpdate(loader);
        }
        dispatchBidEvent();
    }

    public void resolveBiddingAsync() {
        ThreadUtils.runInUIThread(() -> resolveBidding(), false);
    }

    public void startBiddingAsync() {
        ThreadUtils.runInUIThread(() -> dispatchBidResult(), false);
    }

    /**
     * Loads the bidding group first, or marks the chain as having no group. It then starts every
     * loader and posts beginBidding after LOAD_TIMEOUT, which forces a decision if callbacks alone
     * never resolve. A destroyed instance skips loading and retries resolution at once.
     */
    @Override
    public void loadAllLoaders() {
        // Clears results queued from an earlier round.
        pendingLoaders.clear();
        AbstractAdLoader group = this.biddingGroup;
        if (group != null) {
            group.loadAllLoaders();
        } else {
            noParentGroup = true;
            groupAttached = true;
        }
        if (isDestroyed()) {
            retryBidding();
            return;
        }
        AdLoader loader = this.firstLoader;
        new StringBuilder().append(LOG_TAG)
                .append(StringResolver.resolve(""))
                .append(StringResolver.resolve(biddingEnabled ? "" : "")).toString();
        for (; loader != null; loader = loader.getNextLoader()) {
            String type = StringResolver.resolve(loader.isMultilevelMode() ? ""
                    : loader.isBiddingModeS2s() ? ""
                    : loader.isBiddingMode() ? "" : "");
            String s = LOG_TAG + StringResolver.resolve("") + loader.getIndex()
                    + StringResolver.resolve("") + loader.getPositionId()
                    + StringResolver.resolve("") + loader.getSource().getSourceType()
                    + StringResolver.resolve("") + type
                    + StringResolver.resolve("");
            loader.load();
            getStateHolder().dispatchLoad(stateKey);
        }
        mainHandler.postDelayed(() -> beginBidding(), LOAD_TIMEOUT);
    }

    /**
     * Marks the loader's parent as processed before routing, without the state dispatch that the
     * public callbacks do.
     */
    protected void handleLoaderFinished(AdLoader loader) {
        loader.markParentHasProcess();
        if (biddingEnabled) {
            handleLoaderBidResult(loader);
        } else {
            onLoaderResultUpdate(loader);
        }
    }

    /**
     * An S2S bidding loader counts once it has a price and hasCallBackADLoadORADFailed is false,
     * even with no load result. Any other loader needs a successful load result.
     */
    protected boolean isLoaderUsable(AdLoader loader) {
        if (loader.isBiddingMode() && loader.isBiddingModeS2s() && loader.isBiddingStatusS2sGetPriceSuccess() && !loader.hasCallBackADLoadORADFailed) {
            return true;
        }
        return loader.mHasLoadResult && loader.loadSucceed;
    }

    @Override
    @SuppressLint("DefaultLocale")
    protected void onLoaderLoadFailed(AdLoader loader) {
        String.format(StringResolver.resolve(""),
                LOG_TAG, loader.getIndex(), loader.curADSourceEcpmPrice, loader.getPositionId(),
                loader.getSource().getSourceType());
        logBuilder.append(StringResolver.resolve("")).append(loader.getPositionId())
                .append(StringResolver.resolve("")).append(loader.getWeightL())
                .append(StringResolver.resolve(""));
        // Same routing as onLoaderLoadFinished. Failures also go through the per-loader callbacks,
        // which can detect that every loader has failed.
        if (biddingEnabled) {
            handleLoaderBidResult(loader);
        } else {
            onLoaderResultUpdate(loader);
        }
        dispatchBidEvent();
    }

    /**
     * Clearing resultReady makes getLoader and getSucceedLoader return null until the next
     * resolution sets it again.
     */
    protected void retryBidding() {
        resultReady = false;
        if (biddingEnabled) {
            resolveBiddingAsync();
        } else {
            startBiddingAsync();
        }
    }

    @Override
    protected void dispatchBidEvent() {
        if (biddingEnabled) {
            checkBiddingResult();
            return;
        }
        AdLoaderChain group = parentGroup;
        if (group != null) {
            if (!groupAttached) {
                String s = LOG_TAG
                        + StringResolver.resolve("");
                return;
            }
            if (!group.isBiddingActive()) {
                String s = LOG_TAG
                        + StringResolver.resolve("");
                return;
            }
        } else if (!groupAttached && !loading) {
            String s = LOG_TAG
                    + StringResolver.resolve("");
            return;
        }
        // With an S2S report pending, a finished request that has an active loader dispatches at
        // once, while a request not yet reopened by updateCurrentLoader is held back.
        if (needReport) {
            if (requestFinished && getActiveLoader() != null) {
                String s = LOG_TAG + StringResolver.resolve("");
                getStateHolder().dispatchState(stateKey);
                return;
            }
            if (!loaderDelivered) {
                String s = LOG_TAG
                        + StringResolver.resolve("");
                return;
            }
        }
        if (!loading && !isBiddingActive()) {
            String s = LOG_TAG
                    + StringResolver.resolve("");
            return;
        }
        String s = LOG_TAG + StringResolver.resolve("");
        getStateHolder().dispatchState(stateKey);
    }

    /**
     * Per-loader callback for the comparison mode. It handles the pending S2S loader, the waiting
     * loader, and results arriving after the timeout, then switches to the best loaded loader or
     * retries when everything failed.
     */
    protected void onLoaderResultUpdate(AdLoader loader) {
        if (isDestroyed()) {
            return;
        }
        AdLoader pending = this.pendingS2sLoader;
        if (pending != null && loader == pending) {
            // While a retry is marked, a successful S2S material load is queued rather than
            // delivered.
            if (requestPending) {
                String s = LOG_TAG
                        + StringResolver.resolve("");
                if (loader.isBiddingMode() && loader.isBiddingModeS2s() && loader.loadSucceed) {
                    pendingLoaders.add(loader);
                }
                return;
            }
            // An S2S result for the pending loader either delivers it directly or, on failure,
            // reopens resolution through updateCurrentLoader.
            if (loader.isBiddingMode() && loader.isBiddingModeS2s()) {
                mainHandler.removeCallbacksAndMessages(null);
                if (loader.loadSucceed) {
                    markSucceed(loader);
                    onBidResolved(loader, currentLoader);
                    AdLoader activeLoader = getActiveLoader();
                    String s = activeLoader != null
                            ? StringResolver.resolve("") + activeLoader.getSceneAdId()
                            + StringResolver.resolve("") + activeLoader.getPositionId()
                            + StringResolver.resolve("") + activeLoader.getEcpmByProperty()
                            + StringResolver.resolve("") : "";
                    String s1 = LOG_TAG + StringResolver.resolve("") + s;
                    String s2 = LOG_TAG
                            + StringResolver.resolve("");
                    setActiveLoader(activeLoader);
                    AdLoader afterUpdate = getActiveLoader();
                    String s3 = afterUpdate != null
                            ? StringResolver.resolve("") + afterUpdate.getSceneAdId()
                            + StringResolver.resolve("") + afterUpdate.getPositionId()
                            + StringResolver.resolve("") + afterUpdate.getEcpmByProperty()
                            + StringResolver.resolve("") : "";
                    String s4 = LOG_TAG + StringResolver.resolve("") + s3;
                    ThreadUtils.runInUIThread(() -> notifyS2sLoaded());
                    requestFinished = true;
                    AdWorker worker = this.adWorker;
                    if (worker != null) {
                        worker.onLoadFinished(adConfig);
                    }
                    return;
                }
                String s = LOG_TAG
                        + StringResolver.resolve("")
                        + this.pendingS2sLoader.getPositionId();
                String s1 = LOG_TAG + StringResolver.resolve("") + this.pendingS2sLoader.getPositionId();
                updateCurrentLoader(this.pendingS2sLoader);
            }
        }
        AdLoader waiting = this.waitingLoader;
        // The waiting loader's outcome only notifies success, and every later step is skipped for
        // it.
        if (waiting != null && loader == waiting) {
            if (loader.loadSucceed) {
                mainHandler.removeCallbacksAndMessages(null);
                notifyLoaderSucceed(adConfig, loader);
                this.waitingLoader = null;
                String s = LOG_TAG
                        + StringResolver.resolve("");
            } else {
                String s = LOG_TAG
                        + StringResolver.resolve("");
            }
            return;
        }
        // After the timeout, results are recorded and the chain is told it changed, but nothing is
        // chosen here.
        if (loading) {
            if (loader.isBiddingModeS2s() && loader.isBiddingStatusS2sGetPriceSuccess() && !loader.mHasLoadResult) {
                long finishTime = SystemClock.uptimeMillis();
                loader.getStatisticsAdBean().setFinishRequestTime(finishTime);
                if (loader.isBiddingModeS2s()) {
                    loader.getStatisticsAdBean().setS2sRequestPriceTime(finishTime);
                }
                String s = LOG_TAG + StringResolver.resolve("");
                StatisticsReporter.report(loader.getStatisticsAdBean(), 500,
                        StringResolver.resolve(""));
            } else {
                String s = LOG_TAG + StringResolver.resolve("");
            }
            notifyChainUpdated();
            return;
        }
        // A usable result switches to and starts the best loaded loader. A comparison is then
        // posted while bidding is active.
        if (isLoaderUsable(loader)) {
            if (loader.loadSucceed) {
                markSucceed(loader);
            }
            AdLoader bestCandidate = findBestLoadedLoader();
            if (bestCandidate != null) {
                String s = LOG_TAG
                        + StringResolver.resolve("");
                logBuilder.append(StringResolver.resolve(""));
                switchLoader(bestCandidate, false);
                startLoader(bestCandidate);
            }
            if (isBiddingActive()) {
                mainHandler.removeCallbacksAndMessages(null);
                if (bestCandidate != null) {
                    resultReady = true;
                    String s = LOG_TAG + bestCandidate.getPositionId() + StringResolver.resolve("")
                            + bestCandidate.getSource().getSourceType();
                }
                startBiddingAsync();
            } else {
                String s = LOG_TAG
                        + StringResolver.resolve("");
            }
            return;
        }
        if (isBiddingActive() && hasLoadedLoader()) {
            mainHandler.removeCallbacksAndMessages(null);
            resultReady = true;
            startBiddingAsync();
            return;
        }
        // Every loader failed, and none is an S2S loader with a price, so bidding is re-marked and
        // resolution is retried.
        if (isAllLoadFailed()) {
            mainHandler.removeCallbacksAndMessages(null);
            String s = LOG_TAG + StringResolver.resolve("");
            markBiddingState(true);
            retryBidding();
        }
    }

    public void setBiddingGroup(AbstractAdLoader group) {
        this.biddingGroup = group;
    }

    public AbstractAdLoader getBiddingGroup() {
        return biddingGroup;
    }

    /**
     * Returns null until resultReady. Otherwise it uses the first loader's S2S-aware succeed
     * lookup.
     */
    public AdLoader getSucceedLoader() {
        if (resultReady) {
            AdLoader first = this.firstLoader;
            if (first != null) {
                return first.getSucceedLoaderConsiderS2S();
            }
        }
        return null;
    }

    /**
     * Cancelling both handlers stops the overall timeout, the retries and the per-loader S2S
     * timeouts after teardown.
     */
    @Override
    public void destroy() {
        super.destroy();
        AbstractAdLoader group = this.biddingGroup;
        if (group != null) {
            group.destroy();
        }
        mainHandler.removeCallbacksAndMessages(null);
        messageHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void update(Observable observable, Object arg) {
        if (!(arg instanceof AbstractAdLoader.AdEvent)) {
            return;
        }
        AbstractAdLoader.AdEvent event = (AbstractAdLoader.AdEvent) arg;
        String eventType = event.eventType;
        if (StringResolver.resolve("").equals(eventType)) {
            String s = LOG_TAG + StringResolver.resolve("");
            if (biddingEnabled) {
                resolveBiddingAsync();
            } else {
                startBiddingAsync();
            }
            dispatchBidEvent();
        } else if (StringResolver.resolve("").equals(eventType)) {
            appendGroupLog(event.owner);
            bindBiddingGroup(event.owner);
        } else if (StringResolver.resolve("").equals(eventType)) {
            String s = LOG_TAG
                    + StringResolver.resolve("")
                    + event.ecpm;
            ThreadUtils.runInUIThread(() -> onEcpmUpdate(event));
        }
    }

    /**
     * Called with the chosen active loader and the group's currentLoader when the winner is a
     * bidding or multilevel loader, or when a pending S2S loader's material succeeds.
     */
    protected abstract void onBidResolved(AdLoader best, AdLoader currentLoader);
}
