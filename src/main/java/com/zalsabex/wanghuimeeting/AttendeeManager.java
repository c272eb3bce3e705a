/*
 * Keeps the meeting's attendee list in step with the conference client and tells the attendee
 * screen about each change when that screen exists. genAttendeeIcon builds each entry from a
 * member's ConferenceInfo: a role from the access bits, a voice code from getStateCode and one
 * slot code per camera from getRecordCode. updateAttendeeStream, updateAttendeeSlot,
 * updateAttendeeState, refreshAttendeeState and closeAttendee first ask the client for the member;
 * on a null answer the entry is dropped and updateAttendeeTime is sent instead of a status.
 * Private helpers take no lock and are reached only from public methods that already hold it.
 */
package com.zalsabex.wanghuimeeting;

import android.util.Log;

import com.base.config.message.ConferenceInfo;
import com.base.surface.DeviceUtil;
import com.ralsaren.callback.ConfSession;
import com.zalsabex.wanghuimeeting.model.SessionInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the attendee list for the activity. Entries are SessionInfo keyed by userId, which is
 * compared with getMemberId() or infoid. Every search stops at the first match. Public methods
 * hold lock while they read or change the list.
 */
public class AttendeeManager {
	/**
	 * Supplies app, for the conference client and the attendee screen lookup, and videoController,
	 * whose slot data decides slot visibility.
	 */
	final MenuActivity activity;
	/**
	 * Raw list of SessionInfo. A newly seen own id is inserted at index 0 and other ids are
	 * appended. Searches skip null elements.
	 */
	private ArrayList attendees;
	/**
	 * Taken by every public method except the constructor around its work on attendees.
	 */
	private ReentrantLock lock;

	/**
	 * Only the lowest of bits 1, 2 and 4 counts: 6 gives 2, 5 gives 1, and 0 or 8 give 4.
	 */
	private short toRole(int accessFlag) {
		if ((accessFlag & 1) > 0)
			return 1;
		if ((accessFlag & 2) > 0)
			return 2;
		if ((accessFlag & 4) > 0)
			return 3;

		return 4;
	}

	/**
	 * Only index 0 and 1 map to codes: 101 and 103 when visible, 102 and 104 otherwise. Any other
	 * index returns -1. infoid and videoOn do not change the result.
	 */
	private short getRecordCode(long infoid, byte index, int videoOn,
			boolean visible) {
		if (visible) {
			if (index == 0) {
				return 101;
			} else if (index == 1) {
				return 103;
			}
		} else {
			if (index == 0) {
				return 102;
			} else if (index == 1) {
				return 104;
			}
		}
		return -1;
	}

	/**
	 * Visibility comes from the activity's video controller for this member and slot. With no
	 * controller or no slot the hidden code is used, so index 0 gives 102.
	 */
	private short getSlotState(ConferenceInfo info, byte index) {
		// videoOn is computed here, but getRecordCode ignores the value it is passed.
		boolean videoOn = info.hasFlag(8388608);

		boolean visible = isSlotActive(info.getMemberId(), index);
		return this.getRecordCode(info.getMemberId(), index, videoOn ? 1 : 0,
				visible);
	}

	/**
	 * Flag 4 overrides both inputs with 205. Otherwise audio and video pick from a two-by-two
	 * table: both open gives 203, audio only gives 201, video only gives 204 and neither gives
	 * 202.
	 */
	private short getStateCode(boolean open_a, boolean open_v, ConferenceInfo info) {
		if (info.hasFlag(4))
			return 205;

		if (open_a) {
			if (open_v)
				return 203;

			return 201;

		} else {
			if (open_v)
				return 204;

			return 202;
		}
	}

	/**
	 * False when the activity has no video controller or the controller holds no slot for this
	 * member and index. Otherwise it returns the slot's visible field.
	 */
	private boolean isSlotActive(long infoid, byte index) {
		boolean result = false;
		VideoSlot browse_info;
		if (activity.videoController != null) {
			browse_info = activity.videoController.getBrowseInfo(infoid, index);
		} else {
			browse_info = null;
		}

		if (browse_info != null) {
			result = browse_info.visible;
		}

		return result;
	}

	/**
	 * Returns null and leaves the list unchanged when there is no conference client. A known id
	 * gets a new SessionInfo built from the stored one and written back at the same index, so an
	 * object handed out earlier by findAttendee is no longer the list's entry. An unknown id gets
	 * a fresh entry.
	 */
	private SessionInfo genAttendeeIcon(ConferenceInfo info) {

		ConfSession session = activity.app.getConferenceClient();
		if (session == null) {
			return null;
		}

		Log.e(
				"genAttendeeIcon",
				"id="+DeviceUtil.getHighInt(info.getMemberId())+":"+DeviceUtil.getLowInt(info.getMemberId())+",nick="+
						info.getDisplayName());

		SessionInfo result = null;

		// This count sets how many slot codes are built, for indexes 0 up to count minus one.
		int cameraCount = DeviceUtil.countSetBits(info.getCameraMask());

		for (int i = 0; i < attendees.size(); i++) {
			result = (SessionInfo) attendees.get(i);
			if (result != null && result.userId == info.getMemberId()) {
				result = new SessionInfo((SessionInfo) attendees.get(i));
				result.role=toRole(info.getAccessFlags());
				result.name = new String(info.getDisplayName());

				// The entry whose id equals session.getSelfId() keeps its previous voice state and slot
				// codes. Only role and name are refreshed for it.
				if (info.getMemberId() != session.getSelfId()) {
					result.voiceState = getAttendeeState(info);
					result.cameraStates.clear();
					for (byte k = 0; k < cameraCount; k++) {
						result.cameraStates.add(getSlotState(info, k));
					}
				}

				// Writes the refreshed copy back; without this the list would keep the old entry.
				attendees.set(i, result);

				return result;
			}
		}

		result = new SessionInfo();
		result.role=toRole(info.getAccessFlags());
		result.name = new String(info.getDisplayName());
		result.userId = info.getMemberId();
		result.voiceState = getAttendeeState(info);
		for (byte k = 0; k < cameraCount; k++) {
			result.cameraStates.add(getSlotState(info, k));
		}

		// The client's own id goes to the front and any other id goes to the end.
		if (info.getMemberId() == session.getSelfId()) {
			attendees.add(0, result);
		} else {
			attendees.add(result);
		}

		return result;
	}

	/**
	 * Audio comes from flag 2 and video from flag 128. Flag 4 still overrides both inside
	 * getStateCode.
	 */
	private short getAttendeeState(ConferenceInfo info) {
		return getStateCode(info.hasFlag(2),
				info.hasFlag(128),  info);
	}

	/**
	 * Takes no lock; its only caller, refreshAttendees, holds it.
	 */
	private boolean hasAttendee(long key) {
		for (SessionInfo info : (ArrayList<SessionInfo>) this.attendees) {
			if (info != null && info.userId == key) {


				return true;
			}
		}
		return false;
	}

	public AttendeeManager(MenuActivity activity) {
		this.activity = activity;
		this.lock = new ReentrantLock();
		this.attendees = new ArrayList();
	}

	/**
	 * Returns the stored object itself, or null when no entry matches. The lock is already
	 * released when the caller gets the result.
	 */
	public SessionInfo findAttendee(long infoid) {
		SessionInfo result;
		lock.lock();
		try {
			Iterator it;
			for (it = this.attendees.iterator(); it.hasNext();) {
				result = (SessionInfo) it.next();
				if (result != null) {
					if (result.userId == infoid) {
						return result;
					}
				}
			}
		} finally {
			lock.unlock();
		}

		return null;
	}

	/**
	 * sessions is handed to listMembers and then iterated, so it is expected to be filled there.
	 * Only ids not yet listed are added. Existing entries are not refreshed, and none are removed
	 * here. The attendee screen (getActivity(3)) gets the list only when something was added.
	 */
	public void refreshAttendees() {
		boolean s;
		lock.lock();

		try {
			ArrayList<ConferenceInfo> sessions = new ArrayList<ConferenceInfo>();
			ConfSession session = activity.app.getConferenceClient();
			// Returning inside try still runs finally, so the lock is released.
			if (session == null)
				return;

			session.listMembers(sessions);

			s = false;
			for (ConferenceInfo info : sessions) {
				if (!hasAttendee(info.getMemberId())) {
					this.genAttendeeIcon(info);
					s = true;
				}
			}

			if (s) {
				AttendeeActivity act;
				act = (AttendeeActivity) activity.app
						.getActivity(3);
				if (act != null) {
					act.setAttendeeList(this.attendees);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * sub selects what is recomputed. 128 recomputes the voice state, with flag standing for the video
	 * state. 8388608 recomputes every slot code. An id with no stream left in the session is
	 * removed instead.
	 */
	public void updateAttendeeStream(long infoid, int flag, int sub) {
		AttendeeActivity act;
		lock.lock();
		try {
			ConfSession session = activity.app.getConferenceClient();
			if (session == null)
				return;

			// A null result leads to removal of the matching entry below; a non-null result leads
			// to an update.
			ConferenceInfo info=session.getMemberInfo(infoid);
			boolean bStreamExist=false;
			if(info!=null)
				bStreamExist=true;
			SessionInfo sessioninfo = null;
			for (int i = 0; i < this.attendees.size(); i++) {
				sessioninfo = (SessionInfo) this.attendees.get(i);
				if (sessioninfo != null) {
					if (infoid == sessioninfo.userId) {
						act = (AttendeeActivity) activity.app
								.getActivity(3);
						if (!bStreamExist) {
							// The method returns right after the removal, so the loop never reads
							// the shifted indices.
							this.attendees.remove(i);
							if (act != null) {
								act.updateAttendeeTime(infoid);
							}
							return;
						}

						if (128 == sub) {
							// With flag 2 set on the member and a nonzero flag argument this gives
							// 203. With flag 0 it gives 201, unless flag 4 is set.
							sessioninfo.voiceState = getStateCode(
									info.hasFlag(2),
									flag != 0, info);
							if (act != null) {
								act.updateAttendeeStatus(infoid, -2,
										sessioninfo.voiceState);
							}
						}

						if (8388608 == sub) {
							short mini;
							// Only slots already in the entry are recomputed; genAttendeeIcon
							// fixes their count when it builds the entry. A visible slot 1 becomes
							// 103 and a hidden slot 0 becomes 102.
							for (int k = 0; k < sessioninfo.cameraStates.size(); k++) {

								mini = getRecordCode(infoid, (byte) k, flag,isSlotActive(infoid, (byte) k));
								sessioninfo.cameraStates.set(k, mini);
								if (act != null) {
									act.updateAttendeeStatus(infoid, k, mini);
								}

							}

						}

						return;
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
	 * When closed, role is forced to 4, the same value toRole gives with no bits set. Index -2
	 * marks an attendee-level update; slot updates pass the slot index.
	 */
	public void setAttendeeStatus(long infoid, int state, boolean open) {

		SessionInfo result;
		lock.lock();
		try {
			Iterator it;
			for (it = this.attendees.iterator(); it.hasNext();) {
				result = (SessionInfo) it.next();
				if (result != null) {
					if (result.userId == infoid) {
						// state goes through toRole, so open with state 2 gives role 2.
						if (open)
							result.role = toRole(state);
						else
							result.role = 4;
						AttendeeActivity act = (AttendeeActivity) activity.app
								.getActivity(3);
						if (act != null) {
							// The role, not a voice code, is sent as the status value.
							act.updateAttendeeStatus(infoid, -2, result.role);
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

	}

	public void setAttendeeName(long infoid, String name) {

		lock.lock();
		try {
			for (int i = 0; i < this.attendees.size(); i++) {
				// The name is changed in place on the stored object. genAttendeeIcon replaces the
				// object instead.
				if (this.attendees.get(i) != null
						&& ((SessionInfo) this.attendees.get(i)).userId == infoid) {
					((SessionInfo) this.attendees.get(i)).name = name;

					AttendeeActivity act = (AttendeeActivity) activity.app
							.getActivity(3);
					if (act != null) {
						act.updateAttendeeName(infoid, name);
					}
					return;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * A null info is ignored. An id already listed is refreshed and still passed to
	 * AttendeeActivity.addAttendee.
	 */
	public void addAttendee(ConferenceInfo info) {

		lock.lock();
		try {
			if (info != null) {
				SessionInfo session = genAttendeeIcon(info);
				AttendeeActivity act = (AttendeeActivity) activity.app
						.getActivity(3);
				// genAttendeeIcon gives null when there is no conference client, and then the
				// screen is not told.
				if (act != null && session != null){

					act.addAttendee(session); // notify the new attendee
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			lock.unlock();
		}

	}

	public void pushAttendees(AttendeeActivity activity) {
		lock.lock();

		try {
			// Hands over the list object itself while the lock is held.
			activity.setAttendeeList(this.attendees);

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			lock.unlock();
		}
	}

	/**
	 * browse_info.id selects the entry and browse_info.quality is used as its slot index. The
	 * client is asked for the member before the lock is taken; only the list walk runs under the
	 * lock.
	 */
	public void updateAttendeeSlot(VideoSlot browse_info) {
		ConfSession session = activity.app.getConferenceClient();
		if (session == null) {
			return;
		}
		ConferenceInfo info = session.getMemberInfo(browse_info.id);
		boolean found = false;
		if (info != null) {
			found = true;

		}

		AttendeeActivity act;
		SessionInfo sessioninfo;
		lock.lock();
		try {
			for (int i = 0; i < this.attendees.size(); i++) {
				sessioninfo = (SessionInfo) this.attendees.get(i);
				if (sessioninfo != null) {
					if (browse_info.id == sessioninfo.userId) {
						act = (AttendeeActivity) activity.app
								.getActivity(3);
						if (!found) {
							// remove stream，需要更新Activity界面状态
							this.attendees.remove(i);
							if (act != null) {
								act.updateAttendeeTime(browse_info.id);
							}
							return;
						}

						// A slot index past the entry's slots is ignored: with two slots, quality
						// 1 is updated and quality 2 is not. A visible quality 1 stores 103.
						if (browse_info.quality < sessioninfo.cameraStates.size()) {
							short mini;
							mini=getRecordCode(
									browse_info.id,
									browse_info.quality,
									info.hasFlag(8388608) ? 1
											: 0, browse_info.visible);
							sessioninfo.cameraStates.set(browse_info.quality,
									mini);

							if (act != null) {
								act.updateAttendeeStatus(browse_info.id,
										browse_info.quality,  mini);
							}

						}

						return;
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
	 * Recomputes only the voice code from the member's current flags. Role, name and slot codes
	 * stay as they are.
	 */
	public void updateAttendeeState(long infoid) {
		AttendeeActivity act;
		SessionInfo sessioninfo;
		lock.lock();

		try {
			ConfSession session = activity.app.getConferenceClient();
			if (session == null) {
				return;
			}


			ConferenceInfo info = session.getMemberInfo(infoid);
			boolean found = false;
			if (info != null) {
				found = true;
			}

			for (int i = 0; i < this.attendees.size(); i++) {
				sessioninfo = (SessionInfo) this.attendees.get(i);
				if (sessioninfo != null) {
					if (infoid == sessioninfo.userId) {
						act = (AttendeeActivity) activity.app
								.getActivity(3);
						if (!found) {
							this.attendees.remove(i);
							if (act != null) {
								act.updateAttendeeTime(infoid);
							}
							return;
						}

						sessioninfo.voiceState = getAttendeeState(info);
						if (act != null) {
							act.updateAttendeeStatus(infoid, -2,
									sessioninfo.voiceState);
						}

						return;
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
	 * Same steps as updateAttendeeState: removal when the member lookup is null, otherwise a new
	 * voice code sent with index -2.
	 */
	public void refreshAttendeeState(long infoid) {
		AttendeeActivity act;
		SessionInfo sessioninfo;
		lock.lock();

		try {
			ConfSession session = activity.app.getConferenceClient();
			if (session == null) {
				return;
			}


			ConferenceInfo info = session.getMemberInfo(infoid);
			boolean found = false;
			if (info != null) {
				found = true;
			}
			for (int i = 0; i < this.attendees.size(); i++) {
				sessioninfo = (SessionInfo) this.attendees.get(i);
				if (sessioninfo != null) {
					if (infoid == sessioninfo.userId) {
						act = (AttendeeActivity) activity.app
								.getActivity(3);
						if (!found) {
							this.attendees.remove(i);
							if (act != null) {
								act.updateAttendeeTime(infoid);
							}
							return;
						}

						sessioninfo.voiceState = getAttendeeState(info);
						if (act != null) {
							act.updateAttendeeStatus(infoid, -2,
									sessioninfo.voiceState);
						}

						return;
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
	 * voiceState is set to 205 before the existence check. If the stream is gone, the entry is
	 * removed anyway.
	 */
	public void closeAttendee(long infoid) {
		lock.lock();

		try {
			ConfSession session = activity.app.getConferenceClient();
			if (session == null) {
				return;
			}

			ConferenceInfo info = session.getMemberInfo(infoid);
			boolean found = false;
			if (info != null) {
				found = true;
			}
			for (int i = 0; i < this.attendees.size(); i++) {
				SessionInfo sessioninfo = (SessionInfo) this.attendees.get(i);
				if (sessioninfo != null) {
					if (infoid == sessioninfo.userId) {
						AttendeeActivity act = (AttendeeActivity) this.activity.app
								.getActivity(3);
						((SessionInfo) this.attendees.get(i)).voiceState = 205;
						if (!found) {

							this.attendees.remove(i);
							if (act != null) {
								act.updateAttendeeTime(infoid);
							}
							return;
						}

						if (act != null) {
							act.updateAttendeeStatus(infoid, -2,
									sessioninfo.voiceState);
						}

						return;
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
	 * Removes the first matching entry without asking the client, and tells the screen with
	 * updateAttendeeTime like the other removal paths.
	 */
	public void removeAttendee(long infoid) {
		lock.lock();
		try {

			for (int i = 0; i < this.attendees.size(); i++) {
				if (this.attendees.get(i) != null
						&& ((SessionInfo) this.attendees.get(i)).userId == infoid) {
					this.attendees.remove(i);

					AttendeeActivity act = (AttendeeActivity) this.activity.app
							.getActivity(3);
					if (act != null) {
						act.updateAttendeeTime(infoid);
					}
					return;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			lock.unlock();

		}
	}
}
