/*
 * Drives the settings screen: the on/off switch, the list of saved watches, the picker of bonded
 * watches, removal with a confirmation, and the start, stop and revoke requests it sends the
 * agent. Rows are found by the watch name the list adapter returns, then clicked through the
 * ListView, so the screen's own item handler runs. Saved entries use the shared address-tab-name
 * form, and assertions read the stored set back after each action.
 */
package com.samsung.knox.knoxtrustagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class KnoxTrustAgentSettingActivityTest extends AgentTestBase {
	private ActivityController<KnoxTrustAgentSettingActivity> open(Intent intent) {
		return Robolectric.buildActivity(KnoxTrustAgentSettingActivity.class, intent).setup();
	}

	private Intent settings() {
		return new Intent(app, KnoxTrustAgentSettingActivity.class);
	}

	private int position(KnoxTrustAgentSettingActivity activity, String name) {
		// Finds the first row whose item equals the name. It throws an AssertionError naming the
		// row, so a missing watch fails clearly.
		ListAdapter rows = activity.getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (name.equals(rows.getItem(i))) {
				return i;
			}
		}
		throw new AssertionError(name + " is not listed");
	}

	private View row(KnoxTrustAgentSettingActivity activity, String name) {
		// Builds the row view through getView with no view to reuse, so it is freshly bound for
		// that position.
		return activity.getListAdapter().getView(position(activity, name), null, activity.getListView());
	}

	private void clickRow(KnoxTrustAgentSettingActivity activity, String name) {
		ListView list = activity.getListView();
		int position = position(activity, name);
		// The position is also passed as the id.
		list.performItemClick(row(activity, name), position, position);
	}

	private void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The button's handler may post work. Idling runs it before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void switchTurnsOnAndOpensThePickerAndTheRowTurnsOff() {
		bond(watch(WATCH, "Gear", false));
		KnoxTrustAgentSettingActivity activity = open(settings()).get();
		// The switch starts off. One click turns it on, asks the agent to start, and opens the
		// picker, because the bonded watch is not saved.
		activity.findViewById(R.id.onoffswitch).performClick();
		assertTrue(persona.getIsQuickAccessUIEnabled());
		assertRequest(START, "");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// Saved after turning on, so turning off has a set to delete.
		save(WATCH + "\tGear");
		((View) activity.findViewById(R.id.onoff).getParent()).performClick();
		assertFalse(persona.getIsQuickAccessUIEnabled());
		assertNull(saved());
		assertRequest(STOP, "");
		assertEquals(app.getString(R.string.off), ((TextView) activity.findViewById(R.id.onoff)).getText().toString());
		// When off, the add row is disabled and its text takes the disable color.
		assertFalse(activity.findViewById(R.id.add_device).isEnabled());
		assertEquals(app.getColor(R.color.disable_color), ((TextView) activity.findViewById(R.id.add_text)).getCurrentTextColor());
	}

	@Test
	public void openingWhileOnNeitherRestartsNorOpensThePicker() {
		uiOn();
		bond(watch(WATCH, "Gear", false));
		open(settings());
		// Opening sends exactly one start request. The null after it shows there is no second one,
		// and no picker opens even though the bonded watch is unsaved.
		assertRequest(START, "");
		assertNull(nextService());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void deviceInfoAddsTheWatchAndItsRowShowsItConnected() {
		uiOn();
		save(OTHER_WATCH + "\tOther");
		// Connected but not bonded, so the sublabel comes from the device's connection.
		watch(WATCH, "Gear", true);
		KnoxTrustAgentSettingActivity activity = open(settings().putExtra(INFO, WATCH + "\tGear")).get();
		assertEquals(new HashSet<String>(Arrays.asList(OTHER_WATCH + "\tOther", WATCH + "\tGear")), saved());
		assertEquals(2, activity.getListAdapter().getCount());
		// Only the connected watch's row carries the sublabel.
		assertNotNull(row(activity, "Gear").findViewById(R.id.sublabel));
		assertNull(row(activity, "Other").findViewById(R.id.sublabel));
	}

	@Test
	public void addOpensThePickerOfUnsavedWatchesAndSavesTheChoice() {
		uiOn();
		save(WATCH + "\tGear");
		// Three devices are bonded: Gear is saved, Other is not, and the phone has class 0x20C.
		// The picker lists Other only.
		bond(watch(WATCH, "Gear", false), watch(OTHER_WATCH, "Other", false), device("AA:BB:CC:DD:EE:03", "Phone", 0x20C, false));
		KnoxTrustAgentSettingActivity activity = open(settings()).get();
		activity.findViewById(R.id.add_device).performClick();
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(1, picker.getListView().getAdapter().getCount());
		assertEquals("Other", picker.getListView().getAdapter().getItem(0));
		shadowOf(picker).clickOnItem(0);
		assertTrue(saved().contains(OTHER_WATCH + "\tOther"));
		// The chosen watch is added to the list at once.
		assertEquals(2, activity.getListAdapter().getCount());
	}

	@Test
	public void emptyPickerToastsNotFoundOrTurnOnBluetooth() {
		uiOn();
		KnoxTrustAgentSettingActivity activity = open(settings()).get();
		// Nothing to pick: with Bluetooth on the toast says not found, and with it off it asks to
		// turn Bluetooth on.
		shadowOf(adapter).setEnabled(true);
		activity.findViewById(R.id.add_device).performClick();
		assertEquals(app.getString(R.string.bt_not_found), ShadowToast.getTextOfLatestToast());
		shadowOf(adapter).setEnabled(false);
		activity.findViewById(R.id.add_device).performClick();
		assertEquals(app.getString(R.string.turn_on_bt_note), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void removingTheTrustedWatchRevokesAndRemovingTheLastOpensTheGuide() {
		uiOn();
		save(WATCH + "\tGear", OTHER_WATCH + "\tOther");
		grant(WATCH + "\tGear");
		KnoxTrustAgentSettingActivity activity = open(settings()).get();
		// Drops the start request from opening, so the revoke is the next request.
		shadowOf(app).clearStartedServices();

		clickRow(activity, "Gear");
		confirm();
		assertEquals(new HashSet<String>(Arrays.asList(OTHER_WATCH + "\tOther")), saved());
		// Removing the trusted watch revokes trust.
		assertRequest(LOCK, "revoke");

		clickRow(activity, "Other");
		confirm();
		// Removing the last watch deletes the key and opens the guide.
		assertNull(saved());
		assertEquals(KnoxTrustAgentGuideActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void closingWithNoWatchLeftAsksToStop() {
		uiOn();
		// The agent is enabled with no saved watch, so closing the screen asks the agent to stop.
		enableAgent();
		ActivityController<KnoxTrustAgentSettingActivity> screen = open(settings());
		shadowOf(app).clearStartedServices();
		screen.pause().stop().destroy();
		assertRequest(STOP, "");
	}

	@Test
	public void rowsWhileOffAndDeviceInfoOrStoredEntriesWithoutATab() {
		uiOn();
		save(WATCH + "\tGear");
		KnoxTrustAgentSettingActivity activity = open(settings()).get();
		// The switch goes off after opening, so a row click shows no confirmation.
		persona.setIsQuickAccessUIEnabled(0, false);
		clickRow(activity, "Gear");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		uiOn();
		// Same address with a new name replaces the old entry instead of adding a second.
		open(settings().putExtra(INFO, WATCH + "\tRenamed"));
		assertEquals(new HashSet<String>(Arrays.asList(WATCH + "\tRenamed")), saved());
		// A device info without a tab is ignored, and the set is left as it was.
		open(settings().putExtra(INFO, OTHER_WATCH));
		assertEquals(new HashSet<String>(Arrays.asList(WATCH + "\tRenamed")), saved());

		// One stored entry without a tab makes opening the screen delete the whole set.
		save(WATCH + "\tRenamed", "no tab");
		open(settings());
		assertNull(saved());
	}
}
