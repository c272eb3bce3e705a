/*
 * Binds conference members' video streams to the surface views of whichever fragment is current,
 * using a slot list (browseInfos) in which slot i is drawn in view i of that fragment. Public
 * request and post methods either change state directly under lock, or wrap a request in a Message
 * and append it to messageQueue under queueLock for the thread that initBrowse starts with a
 * MessageDispatcher. Surface visibility and repaint requests go to activity.uiHandler instead.
 * initBrowse must run first: it puts the own video in slot 0 and adds eight null slots, and the
 * index-based loops depend on those entries. refreshBrowse picks members with selectCandidateIds,
 * attaches them with allocateRemoteBrowseInfo and, after a layout change, rebinds every slot in
 * changeSurfaceView; the screen-share fields decide what a one-view fragment shows.
 */
package com.zalsabex.wanghuimeeting;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;

import com.base.config.TouchState;
import com.base.config.message.ConferenceInfo;
import com.base.surface.DeviceUtil;
import com.base.surface.LogFacade;
import com.base.surface.SurfaceDrawer;
import com.ralsaren.callback.ConfSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Manages the browsed video slots. Requests are queued and handled by a
 * worker thread.
 */
class BrowseVideoManager {

	/**
	 * Guards the slot list, both fragment maps, curFragment and prevFragment, and the share
	 * fields. Public entry points take it, while the private helpers take no lock and are reached
	 * from callers that hold it. Because it is reentrant, isBrowsable can lock again while
	 * changeSurfaceView already holds it.
	 */
	private ReentrantLock lock;

	/**
	 * Set by the constructor and cleared at the end of the first changeSurfaceView. While it is
	 * set, empty slot views are repainted through postSurfaceDelayed on the UI handler; after that
	 * they are drawn directly with SurfaceDrawer.drawBackground.
	 */
	boolean initialized;

	/**
	 * Holds a VideoSlot or null per slot. A null entry marks a free slot and stays in place, so
	 * the indexes that pair slots with views never shift.
	 */
	private ArrayList browseInfos;
	/**
	 * Maps each fragment to the video SurfaceView list given to registerFragment. The list size
	 * selects the behaviour: one view shows screen share, two views use the hide and swap rules,
	 * and more than two give one view per slot.
	 */
	private HashMap fragmentSurfaces;
	/**
	 * Parallel volume-view lists, indexed like the video lists of the same fragment.
	 * registerFragment stores the value as given, so it can be null.
	 */
	private HashMap fragmentVolumeSurfaces;

	private Fragment curFragment;
	/**
	 * The fragment shown before curFragment. releaseSurface and releaseVolumeSurface repaint only
	 * views that belong to its lists.
	 */
	private Fragment prevFragment;
	/**
	 * Last registered fragment whose view list has exactly one entry.
	 */
	private Fragment singleFragment;

	boolean autoBrowse;

	private long startTime;
	final MenuActivity activity;
	private Thread workerThread;
	/**
	 * Package-visible so the dispatcher can read it. Access to it should hold queueLock, as
	 * enqueueMessage does.
	 */
	LinkedList messageQueue;
	ReentrantLock queueLock;
	/**
	 * Screen-share state. setSharedName sets desktopShared, sharedUserId and sharedName together,
	 * and onBrowseRemoved resets them together when the sharing member leaves.
	 */
	private boolean desktopShared;
	private long sharedUserId;
	private String sharedName;

	/**
	 * Read by changeSurfaceView. When it is false, the view given to slot 0 in a two-view layout
	 * with two or more occupied slots is not made visible.
	 */
	private boolean browsable;
	
	/**
	 * Constructor
	 * 
	 * @param activity
	 *            the owning activity
	 */
	BrowseVideoManager(MenuActivity activity) {
		// Only builds in-memory state. No session call happens here, and the worker thread is
		// created but not started until initBrowse.
		this.activity = activity;
		browseInfos = new ArrayList();
		fragmentSurfaces = new HashMap();
		fragmentVolumeSurfaces = new HashMap();
		lock = new ReentrantLock();
		curFragment = null;
		prevFragment = null;
		singleFragment = null;
		workerThread = new Thread(new MessageDispatcher(this));
		messageQueue = new LinkedList();
		queueLock = new ReentrantLock();

		startTime = System.currentTimeMillis();

		autoBrowse = true;
		browsable = true;
		desktopShared = false;
		sharedUserId = 0;
		sharedName = "";
		unusedList = new ArrayList();

		initialized = true;
		browseInfos.clear();

		// fragment to surface mapping
		fragmentSurfaces.clear();
		fragmentVolumeSurfaces.clear();

	}

	// Picks up to needCount members to browse, trying stricter criteria first.
	private ArrayList selectCandidateIds(long userId, int needCount) {
		// Returns null, not an empty list, when nothing is needed or there is no session.
		// refreshBrowse checks for both null and empty.
		if (needCount <= 0) {

			return null;
		}

		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return null;

		ArrayList<Long> arrAlocateId = new ArrayList<Long>();

		ArrayList<ConferenceInfo> arrIds = new ArrayList<ConferenceInfo>();

		// Fills arrIds with the current members. Each pass below walks this same snapshot in list
		// order, so when more members qualify than are needed, earlier members win.
		session.listMembers(arrIds);

		if (needCount > 0) {
			// Six passes follow, each looser than the one before. Every pass skips the own id,
			// members already browsed at quality 0, and ids chosen earlier, so the result holds no
			// duplicates. Pass 1 needs flag 2, a positive cameraMask and access flag 2.
			for (ConferenceInfo temp : arrIds) {
				if (temp.getMemberId() == userId) {
					// self
					continue;
				}

				// Quality 0 matches the quality that allocateSurfaceView uses, so members already
				// placed by this path are skipped.
				if (hasBrowseVideo(temp.getMemberId(), (byte) 0)) {
					// already browsed
					continue;
				}

				if (containsId(arrAlocateId, temp.getMemberId())) {
					// already in candidate list
					continue;
				}

				if (!temp.hasFlag(2))
					continue;
				if (temp.getCameraMask() <= 0)
					continue;

				if (temp.hasAccessFlag(2)) {
					arrAlocateId.add(temp.getMemberId());
					--needCount;
					if (needCount <= 0) {
						break;
					}

				}
			}
			// Pass 2 needs flag 2, a positive cameraMask and access flag 4. Example: with needCount
			// 3, if pass 1 finds two members, pass 2 only needs to find one more.
			if (needCount > 0) {
				for (ConferenceInfo temp : arrIds) {
					if (temp.getMemberId() == userId) {
						// self
						continue;
					}

					if (hasBrowseVideo(temp.getMemberId(), (byte) 0)) {
						// already browsed
						continue;
					}

					if (containsId(arrAlocateId, temp.getMemberId())) {
						// already in candidate list
						continue;
					}
					if (!temp.hasFlag(2))
						continue;
					if (temp.getCameraMask() <= 0)
						continue;
					if (temp.hasAccessFlag(4)) {
						arrAlocateId.add(temp.getMemberId());
						--needCount;
						if (needCount <= 0) {
							break;
						}

					}

				}
				// Pass 3 needs flag 2 and a positive cameraMask, with any access flags.
				if (needCount > 0) {
					for (ConferenceInfo temp : arrIds) {
						if (temp.getMemberId() == userId) {
							// self
							continue;
						}

						if (hasBrowseVideo(temp.getMemberId(), (byte) 0)) {
							// already browsed
							continue;
						}

						if (containsId(arrAlocateId, temp.getMemberId())) {
							// already in candidate list
							continue;
						}
						if (!temp.hasFlag(2))
							continue;
						if (temp.getCameraMask() <= 0)
							continue;

						arrAlocateId.add(temp.getMemberId());
						--needCount;
						if (needCount <= 0) {
							break;
						}
					}

					// Pass 4 needs flag 2 and access flag 4 or 2, and ignores cameraMask.
					if (needCount > 0) {
						for (ConferenceInfo temp : arrIds) {
							if (temp.getMemberId() == userId) {
								// self
								continue;
							}

							if (hasBrowseVideo(temp.getMemberId(), (byte) 0)) {
								// already browsed
								continue;
							}

							if (containsId(arrAlocateId, temp.getMemberId())) {
								// already in candidate list
								continue;
							}
							if (!temp.hasFlag(2))
								continue;
							if (temp.hasAccessFlag(4)
									|| temp.hasAccessFlag(2)) {
								arrAlocateId.add(temp.getMemberId());
								--needCount;
								if (needCount <= 0) {
									break;
								}

							}
						}
						// Pass 5 needs flag 2 only, with any access flags and cameraMask.
						if (needCount > 0) {
							for (ConferenceInfo temp : arrIds) {
								if (temp.getMemberId() == userId) {
									// self
									continue;
								}

								if (hasBrowseVideo(temp.getMemberId(), (byte) 0)) {
									// already browsed
									continue;
								}

								if (containsId(arrAlocateId, temp.getMemberId())) {
									// already in candidate list
									continue;
								}
								if (!temp.hasFlag(2))
									continue;

								arrAlocateId.add(temp.getMemberId());
								--needCount;
								if (needCount <= 0) {
									break;
								}
							}

							// Pass 6 needs a positive cameraMask only, even without flag 2.
							if (needCount > 0) {
								for (ConferenceInfo temp : arrIds) {
									if (temp.getMemberId() == userId) {
										// self
										continue;
									}

									if (hasBrowseVideo(temp.getMemberId(), (byte) 0)) {
										// already browsed
										continue;
									}

									if (containsId(arrAlocateId, temp.getMemberId())) {
										// already in candidate list
										continue;
									}
									if (temp.getCameraMask() <= 0)
										continue;

									arrAlocateId.add(temp.getMemberId());
									--needCount;
									if (needCount <= 0) {
										break;
									}
								}
							}
						}
					}

				}
			}
		}

		// The result holds at most the original needCount ids and fewer when the passes run out of
		// members. Example: with needCount 4 and only two other members having flag 2 or a
		// positive cameraMask, two ids come back.
		return arrAlocateId;
	}

	private ArrayList unusedList;

	/**
	 * Puts member id into the first null slot among indexes 0 to arrView.size()-1 and attaches its
	 * stream to a view. With two views every new member is drawn in view 0; otherwise slot i uses
	 * view i. Each call fills at most one slot and then stops. The exception at the end reaches
	 * the callers, which catch it.
	 */
	private void allocateRemoteBrowseInfo(long id, byte type, boolean showVideo, ArrayList arrView,
			ArrayList arrVolumeView) throws Exception {

		String.format("allocateRemoteBrowseInfo isBrowse=%b,arrViewsize=%d", showVideo, arrView.size());

		// A one-view fragment gets no attached members, since changeSurfaceView uses that single
		// view for screen share or a text.
		if (arrView.size() <= 1)
			return;
		ConfSession session = activity.app.getConferenceClient();

		boolean bfind = false;
		for (int i = 0; i < arrView.size(); i++) {
			VideoSlot info = (VideoSlot) browseInfos.get(i);
			if (info != null)
				continue;
			if (session == null)
				return;

			// When the member info is missing, every free slot is skipped in turn for the same id,
			// so the call ends in the exception below.
			ConferenceInfo confInfo = activity.app.getConferenceClient().getMemberInfo(id);

			if (confInfo == null)
				continue;
			

			info = new VideoSlot(activity);
			bfind = true;
			info.id = id;
			info.name = new String(confInfo.getAccountName());
			info.quality = type;
			info.visible = showVideo;
			info.videoEnabled = confInfo.hasFlag(8388608);
			if (arrView.size() == 2) {
				info.videoView = (SurfaceView) arrView.get(0);
				info.waveView = (SurfaceView) arrVolumeView.get(0);
			} else {
				info.videoView = (SurfaceView) arrView.get(i);
				info.waveView = (SurfaceView) arrVolumeView.get(i);

			}

			// The slot is stored before the session calls, so findBrowseInfo and hasBrowseVideo
			// already see it.
			browseInfos.set(i, info);

			// Session order is: add the stream with its views, mark it shown, set watched from
			// visible, and send watchVideo only when visible is true.
			session.addRemoteVideo(info.name, info.id, info.quality, activity, info.videoView , info.waveView );

			session.setVideoShown(info.id, info.quality, true);
			session.setVideoWatched(info.id, info.quality, info.visible);

			// State 2 is requested for views that are not visible. The code elsewhere uses state 1
			// for views that are visible and must be hidden.
			if (info.videoView.getVisibility() != View.VISIBLE)
				this.postSurfaceMessage(info.videoView, 2, 0);

			if (info.waveView.getVisibility() != View.VISIBLE)
				this.postSurfaceMessage(info.waveView, 2, 0);

			if (info.visible)
				session.watchVideo(id, type);

			String.format("allocateRemoteBrowseInfo addRemoteVideo browseindex=%d; id=%d:%d,nickname=%s", i,
					DeviceUtil.getHighInt(info.id), DeviceUtil.getLowInt(info.id), info.name);
			break;
		}

		if (!bfind) {
			throw new Exception("allocateBrowseInfo not found view");
		}
	}

	/**
	 * Flips visibility only for another member whose videoEnabled is set. The attendee controller
	 * is updated even when nothing flips. Hiding clears the target before setVideoWatched(false), and
	 * showing calls setVideoWatched(true) before watchVideo.
	 */
	private void toggleBrowse(long userId, VideoSlot info) {
		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return;

		if (userId != info.id && info.videoEnabled) {
			if (info.visible) {
				session.unwatchVideo(info.id, info.quality);
				session.setVideoWatched(info.id, info.quality, false);
				info.visible = false;
			} else {
				session.setVideoWatched(info.id, info.quality, true);
				session.watchVideo(info.id, info.quality);
				info.visible = true;
			}
		}

		if (null != activity.attendeeController) {
			activity.attendeeController.updateAttendeeSlot(info);
		}

	}

	/**
	 * Rebinds every occupied slot after a layout change. A slot whose index is below the view
	 * count, in a fragment with more than one view, gets that view. Any other slot loses its
	 * stream and its views are released. The method also hides second views, repaints empty
	 * positions, handles screen share for one view and clears initialized. browseUserCount is the
	 * number of occupied slots.
	 */
	private void changeSurfaceView(long userId, ArrayList arrView, ArrayList arrVolumView, int browseUserCount) {
		SurfaceView newView = null;
		SurfaceView newVolView = null;

		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return;

		boolean changeLayout = false;

		// A second view is hidden in the current two-view layout when at most one slot is
		// occupied. For any other current layout, the second view of the previous fragment's
		// two-view list is hidden instead.
		if (arrView.size() == 2 && arrVolumView != null && arrVolumView.size() == 2) {
			// hide the second view while at most one video is browsed
			if (browseUserCount <= 1) {
				SurfaceView secondView = (SurfaceView) arrView.get(1);
				if (secondView.getVisibility() == View.VISIBLE) {
					postSurfaceMessage(secondView, 1, 0);
				}
				secondView = (SurfaceView) arrVolumView.get(1);
				if (secondView.getVisibility() == View.VISIBLE) {
					postSurfaceMessage(secondView, 1, 0);
				}
			}
		} else {

			// hide the second view of the previous two-view layout
			if (prevFragment != null) {
				ArrayList arrOldView = (ArrayList) fragmentSurfaces.get(prevFragment);
				ArrayList arrOldVolumeView = (ArrayList) fragmentVolumeSurfaces.get(prevFragment);

				if (arrOldView != null && arrOldView.size() == 2) {
					SurfaceView oldView = (SurfaceView) arrOldView.get(1);
					if (oldView.getVisibility() == View.VISIBLE) {
						postSurfaceMessage(oldView, 1, 0);
					}

					if (arrOldVolumeView != null) {
						oldView = (SurfaceView) arrOldVolumeView.get(1);
						if (oldView.getVisibility() == View.VISIBLE) {
							postSurfaceMessage(oldView, 1, 0);
						}
					}
				}

			}
		}

		// Empty positions inside the view range are repainted: queued to the UI handler on the
		// first pass, and drawn at once afterwards.
		if (arrView.size() > 1) {
			for (int i = 0; i < arrView.size(); i++) {
				if (browseInfos.get(i) != null)
					continue;

				if (initialized) {
					postSurfaceDelayed((SurfaceView) arrView.get(i), 0);
				} else {
					SurfaceDrawer.drawBackground((SurfaceView) arrView.get(i));
				}
			}
		}

		initialized = false;

		// With one view, the fragment shows either the shared screen or a fixed text. With more
		// views, screen share is switched off in the session.
		if (isSharing()) {
			if (arrView.size() == 1) {
				session.showScreenShare(sharedUserId, activity, (SurfaceView) arrView.get(0), sharedName);
				session.setScreenShareEnabled(true);
			} else {
				session.setScreenShareEnabled(false);
			}
		} else {
			if (arrView.size() == 1) {
				SurfaceDrawer.drawText("当前无桌面共享", (SurfaceView) arrView.get(0));
			}
		}

		// changeLayout makes slot 0 and slot 1 trade views. Example: with two views and two
		// occupied slots, slot 0 (the own video placed by initBrowse) is drawn in view 1 and slot
		// 1 in view 0.
		if (arrView.size() == 2 && browseUserCount >= 2) {
			changeLayout = true;
		}

		// A null volume list counts as zero only for this log line. The rebinding loop below still
		// reads arrVolumView.get(i) and needs a volume list as long as the view list.
		int volDisplayCount = arrVolumView != null ? arrVolumView.size() : 0;
		LogFacade.log(2, 103, "menuactivity_error",
				"arrView.size = " + arrView.size() + ",mArrBrowsVideoInfo.size = " + browseInfos.size()
						+ ",arrVolumeView.size = " + volDisplayCount);
		// Walks every slot, not only those inside the view range, so slots past the view count are
		// detached in the else branch.
		for (int i = 0; i < browseInfos.size(); i++) {

			VideoSlot info = (VideoSlot) browseInfos.get(i);
			if (info == null)
				continue;

			if (i < arrView.size() && arrView.size() > 1) {

				// with two views and two videos the first two slots swap views
				if (changeLayout) {
					if (i == 0) {
						newView = (SurfaceView) arrView.get(1);
						newVolView = (SurfaceView) arrVolumView.get(1);
					} else if (i == 1) {
						newView = (SurfaceView) arrView.get(0);
						newVolView = (SurfaceView) arrVolumView.get(0);
					} else {
						newView = (SurfaceView) arrView.get(i);
						newVolView = (SurfaceView) arrVolumView.get(i);
					}
				} else {
					newView = (SurfaceView) arrView.get(i);
					newVolView = (SurfaceView) arrVolumView.get(i);
				}

				// A view is made visible unless browsing is off for slot 0 of a two-view layout
				// with two or more slots. Example: with browsable false, two views and two slots,
				// slot 0's new view (view 1) is left as it is, while slot 1's view 0 is shown.
				if (newView.getVisibility() != View.VISIBLE && (isBrowsable() || arrView.size() != 2 || i != 0 || browseUserCount < 2)) {
					postSurfaceMessage(newView, 2, 0);
				}

				if (newVolView != null && newVolView.getVisibility() != View.VISIBLE && (isBrowsable() || arrView.size() != 2 || i != 0 || browseUserCount < 2)) {
					postSurfaceMessage(newVolView, 2, 0);
				}

				// A slot that already has a view is moved with changeVideoViews. A slot without one is
				// attached anew: addOwnVideo for the own id, addRemoteVideo for others.
				if (info.videoView != null) {
					session.changeVideoViews(info.name, info.id, info.quality, activity, newView, newVolView);
					
					LogFacade.log(
							2,
							103,
							"menuactivity_error",
							"changeSurfaceView " + String.format("changeVideoSurfaceView id=%d:%d, browseindex=%d, newView=%d",
													DeviceUtil.getHighInt(info.id),
													DeviceUtil.getLowInt(info.id),
													i, newView != null ? 1 : 0));
				} else {
					if (info.id == userId) {
						session.addOwnVideo(info.name, info.quality, activity, newView, newVolView);
						session.setVideoWatched(info.id, info.quality, info.visible);
					} else {
						session.addRemoteVideo(info.name, info.id, info.quality, activity, newView, newVolView);
						session.setVideoWatched(info.id, info.quality, info.visible);
						Log.e("menuactibity", "changeSurfaceView addRemoteVideo_2");
						if (info.visible) session.watchVideo(info.id, info.quality);
					}
					LogFacade.log(
							2,
							103,
							"menuactivity_error",
							String.format("changeSurfaceView addVideo_1 id=%d:%d, browseindex=%d, newView=%d",
																	DeviceUtil.getHighInt(info.id),
																	DeviceUtil.getLowInt(info.id),
																	i, newView != null ? 1 : 0));
				}
				
				// Only when the view really changed is the stream marked shown and are the old
				// surfaces repainted. The two release helpers touch only views of prevFragment.
				if (info.videoView != newView) {
					session.setVideoShown(info.id, info.quality, true);
					releaseSurface(info.videoView);
					releaseVolumeSurface(info.waveView);
				}
				info.videoView = newView;
				info.waveView = newVolView;
			} else {

				if (info.videoView != null) {
					if (info.id == userId)
						session.removeOwnVideo((byte) 0, activity, info.videoView, info.waveView);
					else {
						session.unwatchVideo(info.id, info.quality);
						session.removeRemoteVideo(info.id, info.quality, activity, info.videoView, info.waveView) ;
					}
					LogFacade.log(2, 103, "menuactivity_error",
							String.format("changeSurfaceView removeRemoteVideo_1 id=%d:%d, browseindex=%d, newView=%d",
									DeviceUtil.getHighInt(info.id),
									DeviceUtil.getLowInt(info.id),
									i, info.videoView != null ? 1 : 0));
					releaseSurface(info.videoView);
					releaseVolumeSurface(info.waveView);
					info.videoView = null;
					info.waveView = null;
				}
			}
		}
	}

	/**
	 * Calls allocateRemoteBrowseInfo once per candidate in list order, each at quality 0 and not
	 * visible. The first id that finds no free slot throws, and the remaining ids are not tried.
	 */
	private void allocateSurfaceView(long userId, boolean showVideo, int browseUserCount, ArrayList arrView,
			ArrayList arrAlocateId, ArrayList arrVolumeView) throws Exception {
		String.format("allocateSurfacView bFindLocal=%b,arrAlocateidsize=%d,arrViewsize=%d", showVideo,
				arrAlocateId.size(), arrView.size());

		for (int temp = 0; temp < arrAlocateId.size(); temp++) {
			allocateRemoteBrowseInfo((Long) arrAlocateId.get(temp), (byte) 0, false, arrView,
					arrVolumeView);
		}

	}

	/**
	 * Only appends, under queueLock; it sends no signal to the reader of the queue.
	 */
	private void enqueueMessage(Message msg) {
		queueLock.lock();
		try {
			messageQueue.add(msg);
		} finally {
			queueLock.unlock();
		}
	}

	/**
	 * Sends what 105 with the view to the UI handler and ignores a null view. Callers pass zero
	 * delay for empty slot positions.
	 */
	private void postSurfaceDelayed(SurfaceView v, long delayMillis) {
		if (v != null) {
			Message msg = new Message();
			msg.what = 105;
			msg.obj = v;
			activity.uiHandler.sendMessageDelayed(msg, delayMillis);
		}
	}

	// Called from the message dispatcher.
	void applyRemoteChange(PendingVideo info) {
		// Passes the queued capture parameters to restartCapture, then sends the preview surface
		// to the UI handler with state 0.
		ConfSession session = activity.app.getConferenceClient();
		if (session != null) {
			session.restartCapture(info.id, info.type, info.width, info.height, info.enabled);

			postSurfaceMessage(activity.previewSurface, 0, 0);
		}
	}

	/**
	 * Sends the text to the UI handler with what 33. checkOperateView uses it for refusal
	 * messages.
	 */
	private void postStatusText(String text) {
		Message msg = new Message();
		msg.obj = text;
		msg.what = 33;
		activity.uiHandler.sendMessage(msg);
	}

	/**
	 * Compacts the slots. The first sourceList.size() entries take the source items in order and
	 * the rest become null. Example: [A, null, B, null, ...] with source [A, B] becomes [A, B,
	 * null, ...]. The list keeps its size.
	 */
	private void resetBrowseSlots(ArrayList sourceList) {
		for (int i = 0; i < browseInfos.size(); i++) {
			VideoSlot info = null;
			if (i < sourceList.size())
				info = (VideoSlot) sourceList.get(i);

			if (info != null) {
				browseInfos.set(i, info);
			} else {
				browseInfos.set(i, null);
			}
		}
	}

	/**
	 * Fills free view positions of curFragment with new members. iNeedAlloc is the view count
	 * minus the occupied slots: 4 views and 1 slot need 3 members. If bClear is set, or
	 * bCheckVideo is set and fewer slots have views than there are views, the slots are compacted
	 * and all views rebound. It returns early without a registered curFragment or a session, and
	 * throws when the own quality-0 slot is missing.
	 */
	private void refreshBrowse(boolean bClear, boolean bCheckVideo) throws Exception {

		ArrayList arrViews = null;

		if (fragmentSurfaces.containsKey(curFragment)) {
			arrViews = (ArrayList) fragmentSurfaces.get(curFragment);
		} else {
			return;
		}

		ArrayList arrVolumeView = (ArrayList) fragmentVolumeSurfaces.get(curFragment);

		if (arrViews == null)
			return;

		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return;

		ArrayList arrBrowse = copyActiveBrowse();
		int iNeedAlloc = arrViews.size() - arrBrowse.size();

		if (iNeedAlloc > 0 || bClear) {
			long userId = session.getSelfId();
			boolean bShowVideo = hasBrowseVideo(userId, (byte) 0);

			if (!bShowVideo)
				throw new Exception("browservideoinfo not find own");

			boolean bLayoutChange = false;

			// Compacting runs before allocation so the kept slots come first and the new members
			// land in the free positions after them.
			if (bClear || (bCheckVideo && collectDisplayedBrowse().size() < arrViews.size())) {
				resetBrowseSlots(arrBrowse);
				bLayoutChange = true;
			}

			if (iNeedAlloc > 0) {
				ArrayList arrAlocateId = selectCandidateIds(userId, iNeedAlloc);
				if (arrAlocateId != null && arrAlocateId.size() > 0)
					allocateSurfaceView(userId, bShowVideo, arrBrowse.size(), arrViews, arrAlocateId, arrVolumeView);
			}

			if (bLayoutChange) {
				// Counted after allocation so the layout sees the members that were just added.
				int browseUserCount = countBrowseSlots();
				changeSurfaceView(userId, arrViews, arrVolumeView, browseUserCount);
			}
		}
	}

	/**
	 * Compares by reference: true only when some slot holds this exact view object.
	 */
	private boolean hasBrowseView(SurfaceView v) {
		if (v != null) {
			for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
				VideoSlot obj = (VideoSlot) iter.next();
				if (obj != null && obj.videoView == v)
					return true;
			}
		}

		return false;
	}

	/**
	 * Builds the view's screen rectangle. getDrawingRect gives its size, then left and top are set
	 * to the screen location and right and bottom shifted by it. Example with no scroll offset: a
	 * 200x100 view at (50, 300) covers (50,300)-(250,400), and Rect.contains excludes the right
	 * and bottom edges.
	 */
	private boolean isPointInView(SurfaceView vv, int x, int y) {
		boolean bResult = false;
		if (vv != null) {
			Rect rect = new Rect();
			vv.getDrawingRect(rect);
			int[] location = new int[2];
			vv.getLocationOnScreen(location);
			rect.left = location[0];
			rect.top = location[1];
			rect.right += location[0];
			rect.bottom += location[1];

			bResult = rect.contains(x, y);
			return bResult;
		}

		return bResult;
	}

	/**
	 * Linear search that unboxes each Long.
	 */
	private boolean containsId(ArrayList<Long> ids, long id) {
		for (long temp : ids) {
			if (id == temp) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Mode 1 hides the second of two views when two or more slots are occupied. For one view it
	 * turns off screen share; otherwise it marks every slot not shown. Mode 2 shows the views
	 * again, rebinds each occupied slot with changeVideoViews, marks it shown and repaints empty
	 * positions. Other values change nothing. Exceptions are caught and printed.
	 */
	void updateBrowseMode(int newMode) {
		lock.lock();
		try {

			if (curFragment == null) {
				return;
			}
			ArrayList arrView = (ArrayList) fragmentSurfaces.get(curFragment);
			ArrayList arrVolumView = (ArrayList) fragmentVolumeSurfaces.get(curFragment);
			ArrayList arrBrowse = copyActiveBrowse();

			if (arrView == null || arrBrowse == null)
				return;

			ConfSession session = activity.app.getConferenceClient();
			if (session == null)
				return;

			session.getSelfId();

			if (newMode == 1) {

				if (arrView.size() == 2 && arrBrowse.size() >= 2) {
					// hide the second view
					SurfaceView view = (SurfaceView) arrView.get(1);
					if (view.getVisibility() == View.VISIBLE) {
						postSurfaceMessage(view, 1, 0);
					}
					if (arrVolumView != null) {
						view = (SurfaceView) arrVolumView.get(1);
						if (view.getVisibility() == View.VISIBLE) {
							postSurfaceMessage(view, 1, 0);
						}
					}

				}

				if (arrView.size() == 1) {
					if (isSharing())
						session.setScreenShareEnabled(false);
				} else if (arrView.size() > 1) {
					for (int i = 0; i < browseInfos.size(); i++) {
						VideoSlot info = (VideoSlot) browseInfos.get(i);
						if (info != null) {
							session.setVideoShown(info.id, info.quality, false);
						}
					}
				}

			} else if (newMode == 2) {

				for (int i = 0; i < arrView.size(); i++) {

					// the second of two views stays hidden while at most one video is browsed
					if (arrBrowse.size() <= 1 && arrView.size() == 2 && i == 1) {
						// nothing
					} else {
						SurfaceView view = ((SurfaceView) arrView.get(i));
						if (view.getVisibility() != View.VISIBLE) {
							postSurfaceMessage(view, 2, 0);
						}
					}

				}
				if (arrVolumView != null) {
					for (int i = 0; i < arrVolumView.size(); i++) {
						if (arrBrowse.size() <= 1 && arrVolumView.size() == 2 && i == 1) {
							// nothing
						} else {
							SurfaceView view = (SurfaceView) arrVolumView.get(i);
							if (view.getVisibility() != View.VISIBLE) {
								postSurfaceMessage(view, 2, 0);

								}
						}
					}
				}

				if (arrView != null) {
					if (arrView.size() > 1) {

						boolean bCheckVideo = false;
						// Uses the same slot 0 and slot 1 swap as changeSurfaceView, so both paths
						// draw each slot in the same view.
						if (arrView.size() == 2 && arrBrowse.size() >= 2) {
							bCheckVideo = true;
						}

						// The index goes up to arrView.size()-1 in browseInfos, which needs at
						// least that many entries; initBrowse creates nine.
						for (int i = 0; i < arrView.size(); i++) {
							VideoSlot info = (VideoSlot) browseInfos.get(i);

							if (info != null) {
								if (bCheckVideo == true) {

									if (i == 0) {
										info.videoView = (SurfaceView) arrView.get(1);
										info.waveView = (SurfaceView) arrVolumView.get(1);
									} else if (i == 1) {
										info.videoView = (SurfaceView) arrView.get(0);
										info.waveView = (SurfaceView) arrVolumView.get(0);
									} else {
										info.videoView = (SurfaceView) arrView.get(i);
										info.waveView = (SurfaceView) arrVolumView.get(i);
									}

								} else if (bCheckVideo == false) {

									info.videoView = (SurfaceView) arrView.get(i);
									info.waveView = (SurfaceView) arrVolumView.get(i);
								}

								session.changeVideoViews(info.name, info.id, info.quality, activity, info.videoView, info.waveView);
								session.setVideoShown(info.id, info.quality, true);
							} else {
								postSurfaceDelayed((SurfaceView) arrView.get(i), 0);
							}
						}
					} else if (arrView.size() == 1) {
						if (!isSharing())
							SurfaceDrawer.drawText("当前无桌面共享", (SurfaceView) arrView.get(0));
						else {
							session.showScreenShare(sharedUserId, activity, (SurfaceView) arrView.get(0), sharedName);
							session.setScreenShareEnabled(true);
						}

					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Finds the slot under the click and toggles it through checkOperateView. With two views and
	 * two or more slots, a click in view 1 acts on view 1, and any other click acts on view 0.
	 * With one slot, view 0 is used. With more views, the first view containing the point wins. A
	 * picked view with no slot raises an exception that is caught and printed.
	 */
	void handleClick(int xpos, int ypos) {
		boolean bPick = false;
		boolean bOperateSelf = false;

		lock.lock();
		try {

			// Expects curFragment to be registered. A missing entry fails on arrView.size(), and
			// the catch below prints that exception.
			ArrayList arrView = (ArrayList) fragmentSurfaces.get(curFragment);
			if (arrView.size() == 2) {
				int iBrowseSlot = countBrowseSlots();
				if (iBrowseSlot >= 2) {
					if (isPointInView((SurfaceView) arrView.get(1), xpos, ypos)) {
						checkOperateView((SurfaceView) arrView.get(1));
					} else {
						bOperateSelf = checkOperateView((SurfaceView) arrView.get(0));
						bPick = true;
					}
				} else if (iBrowseSlot == 1) {

					checkOperateView((SurfaceView) arrView.get(0));
				}

			} else if (arrView.size() > 2) {
				for (Iterator iter = arrView.iterator(); iter.hasNext();) {
					SurfaceView obj = (SurfaceView) iter.next();
					if (isPointInView(obj, xpos, ypos)) {
						bOperateSelf = checkOperateView(obj);
						bPick = true;
						break;
					}
				}
			}

			if (bPick && !bOperateSelf) {
				throw new Exception("clicke not find user");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * When nothing is shared, draws the fixed text into the single view of the first one-view
	 * fragment found, in HashMap iteration order.
	 */
	void showNoDesktopToast(long userId) {
		lock.lock();
		try {
			if (!isSharing()) {
				if (fragmentSurfaces.size() > 0) {
					for (Iterator iter = fragmentSurfaces.entrySet().iterator(); iter.hasNext();) {
						Map.Entry elem = (Map.Entry) iter.next();
						if (elem.getValue() == null)
							continue;

						if (((ArrayList) elem.getValue()).size() == 1) {
							SurfaceDrawer.drawText("当前无桌面共享", (SurfaceView) ((ArrayList) elem.getValue()).get(0));
							break;
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * In a two-view layout, the second view is shown only when some slot uses it, so a free second
	 * view stays hidden. Other layouts show all views.
	 */
	void showFragmentViews(Fragment fragment) {
		lock.lock();
		try {
			if (fragment != null) {
				if (fragmentSurfaces.containsKey(fragment)) {
					ArrayList arrView = (ArrayList) fragmentSurfaces.get(fragment);
					if (arrView.size() == 2) {
						if (((SurfaceView) arrView.get(0)).getVisibility() != View.VISIBLE)
							postSurfaceMessage((SurfaceView) arrView.get(0), 2, 0);
						if (hasBrowseView((SurfaceView) arrView.get(1))) {
							if (((SurfaceView) arrView.get(1)).getVisibility() != View.VISIBLE)
								postSurfaceMessage((SurfaceView) arrView.get(1), 2, 0);
						}
					} else {
						for (Iterator iter = arrView.iterator(); iter.hasNext();) {
							SurfaceView obj = (SurfaceView) iter.next();
							if (obj.getVisibility() != View.VISIBLE)
								postSurfaceMessage((SurfaceView) obj, 2, 0);
						}
					}

				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Quality -1 matches any quality for the id; any other value must match exactly.
	 */
	private boolean hasBrowseVideo(long userId, byte quality) {

		for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
			VideoSlot info = (VideoSlot) iter.next();
			if (info == null)
				continue;

			if (info.id == userId) {
				if (quality == -1) {
					return true;
				} else {
					if (info.quality == quality)
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * Returns true whenever vv belongs to a slot, even when the action is refused. False means no
	 * slot uses vv or there is no session. When both refusals apply, the permission message
	 * replaces the own-video message, and either one prevents the toggle.
	 */
	private boolean checkOperateView(SurfaceView vv) {

		if (vv == null)
			return false;

		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return false;

		long curId = session.getSelfId();

		for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
			VideoSlot info = (VideoSlot) iter.next();
			if (info == null)
				continue;
			if (info.videoView == vv) {
				String msg = null;
				if (curId == info.id) {
					msg = String.format("您不能对自己视频进行操作");
				}

				if (!session.hasPermission(curId, "vquery")) {
					msg = String.format("您没有权限观看该视频");
				}

				if (msg != null) {
					postStatusText(msg);
					return true;
				}

				toggleBrowse(curId, info);
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first slot matching both id and quality. Unlike hasBrowseVideo, -1 is not a
	 * wildcard here.
	 */
	private VideoSlot findBrowseInfo(long id, byte quality) {

		for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
			VideoSlot info = (VideoSlot) iter.next();
			if (info == null)
				continue;
			if (info.id == id && info.quality == quality) {
				return info;
			}
		}
		return null;
	}

	/**
	 * Renames every slot of that member, whatever its quality.
	 */
	void setBrowseName(long id, String newName) {
		lock.lock();
		try {
			for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
				VideoSlot info = (VideoSlot) iter.next();
				if (info != null && info.id == id) {
					info.name = new String(newName);
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A null fragment changes nothing. A different fragment becomes current and the old one
	 * becomes prevFragment; passing the same fragment again only refreshes. refreshBrowse(true,
	 * false) always compacts the slots and rebinds the views.
	 */
	void setCurFragment(Fragment fragment) {

		Log.e("menuactivity", String.format("mVideoBrowse.setCurFragment frag=%d, position=%d", (fragment == null) ? 0
				: 1, activity.currentPage));

		lock.lock();
		if (fragment == null) {
			// The lock is released by hand here because the try block that unlocks it starts after
			// this return.
			lock.unlock();
			return;
		}

		try {
			if (curFragment == null) {
				curFragment = fragment;
				// first time
			} else {
				// fragment switch
				if (curFragment != fragment) {
					prevFragment = curFragment;
					curFragment = fragment;
				}
			}

			// refresh
			refreshBrowse(true, false);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Repaints only views of prevFragment. In a list of more than one view, the matching view gets
	 * its background. In a one-view list, vv is not compared, and the fixed text is drawn unless
	 * screen share is on.
	 */
	private void releaseSurface(SurfaceView vv) {
		if (prevFragment != null && vv != null) {
			ArrayList views = (ArrayList) fragmentSurfaces.get(prevFragment);
			if (views != null) {
				if (views.size() != 1) {
					for (int i = 0; i < views.size(); i++) {
						if (views.get(i) == vv) {
							SurfaceDrawer.drawBackground((SurfaceView) views.get(i));
							break;
						}
					}
				} else {
					if (!isSharing())
						SurfaceDrawer.drawText("当前无桌面共享", (SurfaceView) views.get(0));
				}
			}
		}
	}

	private void setDesktopShared(boolean flag) {
		desktopShared = flag;
	}

	/**
	 * Attaches member id at the given quality to the current fragment's views. The listener then
	 * gets 0 with the slot, or -5536 with null when no slot with that id and quality exists. If
	 * allocation throws, the listener is not called. The return value is 0 in every case.
	 */
	final int browseVideo(long id, byte quality, VideoCallback listener) {

		lock.lock();
		try {

			allocateRemoteBrowseInfo(id, quality, true, (ArrayList) fragmentSurfaces.get(curFragment),
					(ArrayList) fragmentVolumeSurfaces.get(curFragment));

			if (listener != null) {
				VideoSlot info = findBrowseInfo(id, quality);

				listener.onVideoAttached(id, quality, (info == null) ? -5536 : 0, info);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return 0;
	}

	/**
	 * Clears the matching volume view of prevFragment only when that list has more than one entry.
	 */
	private void releaseVolumeSurface(SurfaceView vv) {
		if (prevFragment != null && vv != null) {
			ArrayList views = (ArrayList) fragmentVolumeSurfaces.get(prevFragment);
			if (views != null && views.size() > 1) {
				for (int i = 0; i < views.size(); i++) {
					if (views.get(i) == vv) {
						SurfaceDrawer.clearSurface((SurfaceView) views.get(i));
						break;
					}
				}
			}
		}
	}

	/**
	 * Quality -1 removes every slot of the member; any other value removes only the first slot
	 * with that id and quality. Each removed stream is unwatched and removed, its views are
	 * repainted in layouts of more than two views, and its slot is set to null. If anything was
	 * removed, refreshBrowse(false, true) refills the freed positions. The listener gets 0 or
	 * -4518.
	 */
	final int stopBrowse(long userId, byte quality, VideoCallback listener) {
		ConfSession session = activity.app.getConferenceClient();
		
		if (session == null)
			return -5536;

		lock.lock();

		try {

			boolean bFindBrowse = false;
			ArrayList<Integer> arrIndex = new ArrayList<Integer>();

			ArrayList arrSurface = (ArrayList) fragmentSurfaces.get(curFragment);
			ArrayList arrVolumeSurface = (ArrayList) fragmentVolumeSurfaces.get(curFragment);

			for (int i = 0; i < browseInfos.size(); i++) {

				VideoSlot info = (VideoSlot) browseInfos.get(i);
				if (info == null)
					continue;

				if (-1 == quality) {

					if (info.id == userId) {
						session.unwatchVideo(info.id, info.quality);
						session.removeRemoteVideo(info.id, info.quality, activity, info.videoView, info.waveView) ;

						if (i < arrSurface.size()) {
							if (arrSurface.size() > 2) {
								SurfaceDrawer.drawBackground((SurfaceView) arrSurface.get(i));
								SurfaceDrawer.clearSurface((SurfaceView) arrVolumeSurface.get(i));

							}
						}
						arrIndex.add(i);
						bFindBrowse = true;
					}

				} else {
					if (info.id == userId && info.quality == quality) {

						arrIndex.add(i);
						session.unwatchVideo(info.id, info.quality);
						session.removeRemoteVideo(info.id, info.quality, activity, info.videoView, info.waveView) ;

						if (i < arrSurface.size()) {
							if (arrSurface.size() > 2) {
								SurfaceDrawer.drawBackground((SurfaceView) arrSurface.get(i));
								SurfaceDrawer.clearSurface((SurfaceView) arrVolumeSurface.get(i));
							}
						}
						browseInfos.set(i, null);
						bFindBrowse = true;
						break;
					}
				}
			}

			// Setting to null does not shift entries, so the saved indexes stay valid.
			for (Iterator iter = arrIndex.iterator(); iter.hasNext();) {
				int obj = ((Integer) iter.next()).intValue();

				browseInfos.set(obj, null);
			}

			if (bFindBrowse) {
				refreshBrowse(false, true);
			}

			if (listener != null) {
				listener.onVideoStateChanged(userId, quality, (bFindBrowse) ? 0 : -4518);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return 0;
	}

	boolean isBrowsable() {
		lock.lock();
		try {

			return browsable;
		} finally {
			lock.unlock();
		}

	}

	/**
	 * Starts capture into the preview surface and asks the UI handler to show it with state 2.
	 */
	final void startDesktopShare() {
		lock.lock();
		try {
			ConfSession session = this.activity.app.getConferenceClient();
			if (session != null) {
				session.startCapture(activity, activity.previewSurface, 1, 11, true);
				this.postSurfaceMessage(activity.previewSurface, 2, 0);
			}

		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reattaches the shared screen only when sharing is on and the current fragment is registered
	 * with exactly one view.
	 */
	final void resumeDesktopShare() {
		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return;
		lock.lock();

		try {
			if (isSharing() && curFragment != null) {
				if (fragmentSurfaces.containsKey(curFragment)) {
					ArrayList arrView = (ArrayList) fragmentSurfaces.get(curFragment);
					if (arrView.size() == 1) {
						session.showScreenShare(sharedUserId, activity, (SurfaceView) arrView.get(0), sharedName);
						session.setScreenShareEnabled(true);
					}
				}

			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Unwatches every visible slot except the own one. The slots and their views stay in place,
	 * only visible is cleared.
	 */
	final void stopOtherBrowse() {
		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return;
		lock.lock();
		try {
			long curId = session.getSelfId();
			for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
				VideoSlot info = (VideoSlot) iter.next();
				if (info == null || info.id == curId)
					continue;

				if (info.visible) {
					session.unwatchVideo(info.id, info.quality);
					session.setVideoWatched(info.id, info.quality, false);

					info.visible = false;
				}

			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Passes bClear false and bCheckVideo false, so refreshBrowse only fills free positions and
	 * never compacts the slots or rebinds the views.
	 */
	final void allocateUserBrowse() {

		String.format("mVideoBrowse.allocateUserBrowse mCurFragmet=%d", (curFragment == null) ? 0 : 1);

		lock.lock();
		try {
			if (curFragment == null) {
				return;
			}

			// refresh
			refreshBrowse(false, false);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Takes the lock around toggleFirstBrowse, which reads slot 0 directly.
	 */
	final void refreshBrowseInfo() {
		lock.lock();

		try {

			toggleFirstBrowse();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();

		}
	}

	/**
	 * Acts only when slot 0 holds the own id. It flips videoEnabled and sends the matching value,
	 * 0 or 1, to both setVideoSending and setOwnFlag.
	 */
	private void toggleFirstBrowse() {
		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return;

		VideoSlot first = (VideoSlot) browseInfos.get(0);
		long myId = session.getSelfId();

		if (first == null || first.id != myId)
			return;

		// Toggles the own video, using the same flag value that updateBrowseFlag accepts and that
		// allocation reads into videoEnabled.
		if (first.videoEnabled) {
			session.setVideoSending((byte) -1, 0);
			session.setOwnFlag(8388608, 0);
			first.videoEnabled = false;
		} else {
			session.setVideoSending((byte) -1, 1);
			session.setOwnFlag(8388608, 1);
			first.videoEnabled = true;
		}
	}

	/**
	 * Counts the non-null slots; callers pass this as browseUserCount.
	 */
	private int countBrowseSlots() {
		int iCount = 0;
		for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
			VideoSlot info = (VideoSlot) iter.next();
			if (info != null)
				++iCount;
		}
		return iCount;
	}

	/**
	 * Returns a new list of the occupied slots in slot order. The VideoSlot objects themselves are
	 * shared with browseInfos.
	 */
	private ArrayList copyActiveBrowse() {

		ArrayList copy = new ArrayList();
		for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
			VideoSlot info = (VideoSlot) iter.next();
			if (info != null) {
				copy.add(info);
			}
		}
		return copy;
	}

	/**
	 * Returns occupied slots that also have a video view. refreshBrowse compares its size with the
	 * view count.
	 */
	private ArrayList collectDisplayedBrowse() {
		ArrayList bound = new ArrayList();
		for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
			VideoSlot info = (VideoSlot) iter.next();
			if (info != null && info.videoView != null) {
				bound.add(info);
			}
		}

		return bound;
	}

	/**
	 * Queues a browse request for a video that is already in a slot.
	 * 
	 * @param userId
	 * @param quality
	 * @param listener
	 * @return 0 on success, otherwise an error code
	 */
	public int requestBrowse(long userId, byte quality, VideoCallback listener) {

		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return -5536;

		// Checks run in order: no session gives -5536, the own id gives -4519, and no slot at that
		// quality gives -5494 (-1 matches any quality). Only after all three pass is message 107
		// queued.
		if (userId == session.getSelfId()) {
			return -4519;
		}

		// The lock covers only the slot check and is released before queueing, so the slot can
		// change before the worker handles the message.
		lock.lock();
		try {
			if (!hasBrowseVideo(userId, quality)) {
				return -5494;
			}
		} finally {
			lock.unlock();
		}

		Message itemMessage = new Message();
		itemMessage.what = 107;
		StreamMessage smi = new StreamMessage(this);
		smi.id = userId;
		smi.type = quality;
		smi.listener = listener;
		itemMessage.obj = smi;
		enqueueMessage(itemMessage);
		return 0;
	}

	/**
	 * Queues message 108, which stops browsing the user's videos; quality -1 stops all of them.
	 */
	public void releaseBrowse(long userId, byte quality, VideoCallback listener) {
		Message itemMessage = new Message();
		itemMessage.what = 108;
		StreamMessage smi = new StreamMessage(this);
		smi.id = userId;
		smi.type = quality;
		smi.listener = listener;
		itemMessage.obj = smi;
		enqueueMessage(itemMessage);
	}

	/**
	 * Rejects a null fragment or an empty view list with -5536. Registering the same fragment
	 * again replaces its lists. Code that indexes the volume list expects it to be as long as the
	 * view list.
	 */
	public int registerFragment(Fragment fragment, ArrayList array, ArrayList arrVolumeView) {
		if (fragment == null || array.size() == 0)
			return -5536;

		lock.lock();
		try {
			fragmentSurfaces.put(fragment, array);
			fragmentVolumeSurfaces.put(fragment, arrVolumeView);

			// single mode surfaces
			if (array.size() == 1) {
				singleFragment = fragment;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return 0;
	}

	/**
	 * Locked wrapper over findBrowseInfo; it returns null when no slot matches.
	 */
	public VideoSlot getBrowseInfo(long userId, byte quality) {
		lock.lock();

		try {
			return findBrowseInfo(userId, quality);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return null;
	}

	/**
	 * Run once before the slot methods. It adds the own video at index 0 and eight nulls after it,
	 * then queues message 129 and starts the worker thread. Without a session no slots are
	 * created, but the message is still queued and the thread started.
	 */
	public void initBrowse() {
		ConfSession session = activity.app.getConferenceClient();
		if (session != null) {
			VideoSlot info = new VideoSlot(activity);
			info.id = session.getSelfId();
			info.name = new String(session.getOwnName());
			info.quality = 0;
			// videoEnabled is true only when getVideoSending(-1) returns exactly 1.
			info.videoEnabled = (session.getVideoSending((byte) -1)) == 1;
			info.visible = true;

			info.videoView = null;
			info.waveView = null;

			browseInfos.add(0, info);
			for (int i = 1; i < 9; i++) {
				browseInfos.add(i, null);
			}

			// The own video is registered with null views. Because its slot keeps null views,
			// changeSurfaceView later attaches real ones with addOwnVideo rather than
			// changeVideoViews.
			session.addOwnVideo(info.name, info.quality, activity, info.videoView, info.waveView);
			session.setVideoWatched(info.id, info.quality, info.visible);
		}

		Message itemMessage = new Message();
		itemMessage.what = 129;
		enqueueMessage(itemMessage);

		// Start worker thread after initializing prerequisites
		workerThread.start();
	}

	/**
	 * Each coordinate is truncated toward zero to an int, so 12.9 becomes 12. They are queued as
	 * what 122 in arg1 and arg2.
	 */
	public void postTouchDown(float x, float y) {
		try {
			Message itemMessage = new Message();
			itemMessage.what = 122;
			itemMessage.arg1 = Float.valueOf(x).intValue();
			itemMessage.arg2 = Float.valueOf(y).intValue();
			enqueueMessage(itemMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Calls tapScreenShare at once instead of queueing.
	 */
	public void setRemoteParams(int width, int height) {
		ConfSession session = activity.app.getConferenceClient();
		if (session != null) {
			session.tapScreenShare(width, height);
		}
	}

	/**
	 * Uses what 109, the same value postSurfaceMessage sends. This message goes to the worker
	 * queue, while that one goes to uiHandler.
	 */
	public void postModeChange(int newMode) {
		Message itemMessage = new Message();
		itemMessage.what = 109;
		itemMessage.arg1 = newMode;
		enqueueMessage(itemMessage);

	}

	/**
	 * Clears the share state when the leaving member was the one sharing, then queues what 119
	 * with the boxed id outside the lock.
	 */
	public void onBrowseRemoved(long userId) {
		lock.lock();
		try {
			if (userId == sharedUserId) {
				setDesktopShared(false);
				sharedUserId = 0L;
				sharedName = "";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		Message itemMessage = new Message();
		itemMessage.what = 119;
		itemMessage.obj = userId;
		enqueueMessage(itemMessage);
	}

	/**
	 * Packs the capture parameters into a PendingVideo with the fields that applyRemoteChange
	 * reads, and queues it as what 113.
	 */
	public void postRemoteChange(long id, byte type, int width, int height, boolean enabled) {
		PendingVideo info = new PendingVideo(this);
		info.id = id;
		info.type = type;
		info.width = width;
		info.height = height;
		info.enabled = enabled;

		Message itemMessage = new Message();
		itemMessage.what = 113;
		itemMessage.obj = info;
		enqueueMessage(itemMessage);
	}

	/**
	 * Queues what 13 with the boxed id in obj, target in arg1 and quality in arg2.
	 */
	public void postBrowseEvent(long userId, int target, int quality) {
		Message itemMessage = new Message();
		itemMessage.what = 13;
		itemMessage.obj = userId;
		itemMessage.arg1 = target;
		itemMessage.arg2 = quality;
		enqueueMessage(itemMessage);
	}

	/**
	 * The share fields are written under the lock before message 118 is queued outside it.
	 */
	public void setSharedName(long userId, String userName) {

		lock.lock();
		try {
			setDesktopShared(true);
			sharedUserId = userId;
			sharedName = userName;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		Message itemMessage = new Message();
		itemMessage.what = 118;
		enqueueMessage(itemMessage);
	}

	/**
	 * Queues the fragment for the worker instead of switching now; setCurFragment switches at once
	 * under the lock.
	 */
	public void postFragment(Fragment fragment) {
		Message itemMessage = new Message();
		itemMessage.what = 101;
		itemMessage.obj = fragment;
		enqueueMessage(itemMessage);
	}

	/**
	 * Posts to the UI handler, not the worker queue, with what 109, the view in obj and the state
	 * in arg1. Callers pass 2 for views that are not visible, 1 for visible views to hide, and 0
	 * for the preview after a capture restart.
	 */
	public void postSurfaceMessage(SurfaceView surface, int state, long delayMillis) {

		if (surface != null) {
			Message itemMessage = new Message();
			itemMessage.what = 109;
			itemMessage.obj = surface;
			itemMessage.arg1 = state;
			activity.uiHandler.sendMessageDelayed(itemMessage, delayMillis);
		}

	}

	public void postCallback(TouchState obj) {
		try {
			Message itemMessage = new Message();
			itemMessage.what = 121;
			itemMessage.obj = obj;
			enqueueMessage(itemMessage);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes effect at the next changeSurfaceView.
	 */
	public void setBrowsable(boolean book) {
		lock.lock();
		try {
			browsable = book;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Works like requestBrowse, but adds a vquery permission check that returns -4521, reports a
	 * missing slot as -4518, and queues what 111.
	 */
	public int requestBrowseWithQuery(long userId, byte quality, VideoCallback listener) {

		ConfSession session = activity.app.getConferenceClient();
		if (session == null)
			return -5536;

		if (session.getSelfId() == userId)
			return -4519;

		if (!session.hasPermission(session.getSelfId(), "vquery"))
			return -4521;

		lock.lock();
		try {
			if (!hasBrowseVideo(userId, quality)) {
				return -4518;
			}
		} finally {
			lock.unlock();
		}

		Message itemMessage = new Message();
		itemMessage.what = 111;
		StreamMessage sm = new StreamMessage(this);
		sm.id = userId;
		sm.type = quality;
		sm.listener = listener;
		itemMessage.obj = sm;
		enqueueMessage(itemMessage);

		return 0;
	}

	public void postVideoToggle() {
		Message itemMessage = new Message();
		itemMessage.what = 116;
		enqueueMessage(itemMessage);
	}

	/**
	 * Truncates the coordinates the same way as postTouchDown and queues them as what 103.
	 */
	public void postTouchMove(float x, float y) {
		Message itemMessage = new Message();
		itemMessage.what = 103;
		itemMessage.arg1 = Float.valueOf(x).intValue();
		itemMessage.arg2 = Float.valueOf(y).intValue();
		enqueueMessage(itemMessage);
	}

	/**
	 * Handles only flagId 8388608, the same value allocation reads into videoEnabled. Flag 0
	 * clears and 1 sets videoEnabled on every slot of that id; any other flag value leaves it
	 * unchanged.
	 */
	public void updateBrowseFlag(long id, int flag, int flagId) {
		lock.lock();
		try {
			if (8388608 == flagId) {
				for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
					VideoSlot info = (VideoSlot) iter.next();
					if (info != null && info.id == id) {

						if (flag == 0) {
							info.videoEnabled = false;
						} else if (flag == 1) {
							info.videoEnabled = true;
						}
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * The id travels in the Bundle under key "id", and the name in obj.
	 */
	public void postName(long id, String name) {
		Bundle args = new Bundle();
		args.putLong("id", id);
		Message itemMessage = new Message();
		itemMessage.what = 117;
		itemMessage.setData(args);
		itemMessage.obj = name;
		enqueueMessage(itemMessage);
	}

	/**
	 * A pinch sends the start and end points of both pointers; otherwise only the first pointer's
	 * points are sent as a pan.
	 */
	public void applyRemoteState(TouchState info) {
		ConfSession session = activity.app.getConferenceClient();
		if (session != null) {
			if (info.isPinch) {
				session.pinchScreenShare(info.startX0, info.startY0, info.endX0, info.endY0, info.startX1, info.startY1, info.endX1, info.endY1);
			} else {
				session.panScreenShare(info.startX0, info.startY0, info.endX0, info.endY0);
			}
		}
	}

	public void setAutoBrowse(boolean book) {
		autoBrowse = book;
	}

	public void postRefresh() {
		Message itemMessage = new Message();
		itemMessage.what = 106;
		enqueueMessage(itemMessage);
	}

	/**
	 * Toggles the first slot matching the id and exact quality, passing the own id so toggleBrowse
	 * acts on other members only. The listener then gets 0 with that slot, or -5536 with null when
	 * nothing matches. The slot stays in browseInfos; only its visibility may flip.
	 */
	public void cancelBrowse(long userId, byte quality, VideoCallback listener) {
		lock.lock();
		try {
			for (Iterator iter = browseInfos.iterator(); iter.hasNext();) {
				VideoSlot info = (VideoSlot) iter.next();
				if (info == null || userId != info.id || quality != info.quality)
					continue;

				toggleBrowse(activity.app.getConferenceClient().getSelfId(), info);

				if (listener != null) {
					listener.onVideoDetached(userId, quality, 0, info);
				}
				return;
			}

			if (listener != null) {
				listener.onVideoDetached(userId, quality, -5536, null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	public void postFinish() {
		Message itemMessage = new Message();
		itemMessage.what = 104;
		enqueueMessage(itemMessage);
	}

	/**
	 * Reads desktopShared without taking the lock.
	 */
	public boolean isSharing() {
		return desktopShared;
	}

	/**
	 * Returns the number of registered fragments.
	 */
	public int getFragmentCount() {
		lock.lock();
		try {
			return fragmentSurfaces.size();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		return 0;
	}

}
