/*
 * Exercises a baby's family screen and the main screen end to end under Robolectric against the
 * test server. Users log in by phone number, and babies and relatives are created directly through
 * RequestUtil. The screens are then driven by clicks, taps and dialog buttons. Each screen opened
 * by an intent is started by hand from the intent the previous screen queued, and results go back
 * through receiveResult. The as helper logs in another relative to act from his phone and then
 * restores this phone's user, so one test plays several devices. Checks cover on-screen text, the
 * server's answers and the local tables.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.AssociateWithOtherMembersActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.CreateBabyAccountActivity;
import com.brirenix.activity.InviteFamilyActivity;
import com.brirenix.activity.InviteMembersActivity;
import com.brirenix.activity.InviteOthersActivity;
import com.brirenix.activity.LoginTransitionActivity;
import com.brirenix.activity.ModifyRelationActivity;
import com.brirenix.activity.ModifyBabyGenderActivity;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyItem;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.RelationType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;
import com.solderio.service.RequestService;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;

/** The family screen of a baby, its relatives, and the babies on the main screen. */
public class FamilyTest extends AppTest {

    /**
     * A birthday one hundred days before class loading, at 86400000 ms per day, shared by the
     * babies these tests create directly.
     */
    private static final long BIRTH = System.currentTimeMillis() - 86400000L * 100;
    /**
     * One client for the direct server calls; it acts as whichever user loginUser last logged in,
     * which is what as relies on.
     */
    private final RequestUtil request = new RequestUtil();

    @Test
    public void familyScreenListsRelativesAndChangesTheBaby() throws Exception {
        // The returned id is used below to compare the local BabyTable with the server.
        int lele = leleWithFather("13100000021", "13700000022");

        // six direct rows; the mother is this user, the father invited but not logged in yet
        InviteMembersActivity family = familyScreen();
        ViewGroup rows = (ViewGroup) family.findViewById(R.id.relation_ll);
        assertEquals("Lele的家庭成员", text(family, R.id.title_tv));
        // The count of 2 is the mother and the invited father.
        assertEquals("家庭成员：2人", text(family, R.id.family_members_tv));
        assertEquals("已加入", text(rows.getChildAt(0), R.id.invate_tv));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.myself_icon_v).getVisibility());
        assertEquals("已开通", text(rows.getChildAt(1), R.id.invate_tv));
        // For the father who has not logged in yet, the login status field shows his phone number.
        assertEquals("13700000022", text(rows.getChildAt(1), R.id.login_status));
        assertEquals("开通", text(rows.getChildAt(2), R.id.invate_tv));

        // gender
        family.findViewById(R.id.baby_gender_rl).performClick();
        // nextStarted(family) yields the intent the family screen queued, and the gender screen is
        // started from it.
        ModifyBabyGenderActivity gender = start(ModifyBabyGenderActivity.class, nextStarted(family));
        ListView items = (ListView) gender.findViewById(R.id.relation_info);
        // Position 1 of the gender list picks the girl, as the label and the Baby.SEX_GIRL check
        // confirm.
        items.performItemClick(null, 1, 1);
        // The label changes only after the change has been handled, so the test waits for it
        // before asking the server.
        waitFor(() -> "女".equals(text(family, R.id.baby_gender_tv)));
        assertEquals(Baby.SEX_GIRL, currentOnServer().gender);

        // birthday through the picker
        family.findViewById(R.id.baby_birth_rl).performClick();
        // The birthday row opens a DatePickerDialog, taken as the latest shown dialog.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.JANUARY, 31);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> "2024年01月31日".equals(text(family, R.id.baby_birth_tv)));
        // The picked date becomes MyApplication's birth time, and both the server and the local
        // BabyTable must hold the same millis.
        assertEquals(MyApplication.getBirthMillis(), currentOnServer().birthday);
        assertEquals(MyApplication.getBirthMillis(), BabyTable.getBaby(lele).birthday);
        // born on the 31st, the age on 30 June, the month's last day, is 5 whole months
        Calendar june = Calendar.getInstance();
        // Only the year, month and day are set; the time of day stays that of the moment the test
        // runs.
        june.set(2024, Calendar.JUNE, 30);
        BabyAge age = DateUtil.getCurrentBabyAge(june.getTimeInMillis());
        assertEquals(5, age.month);
        assertEquals(0, age.day);

        // lunar calendar and back
        family.findViewById(R.id.calendar_ll).performClick();
        // Each tap on the calendar row toggles the display, and a second tap restores the exact
        // solar text shown before.
        assertEquals("农历", text(family, R.id.calendar_tv));
        assertEquals("癸卯年腊月廿一", text(family, R.id.baby_birth_tv));
        family.findViewById(R.id.calendar_ll).performClick();
        assertEquals("公历", text(family, R.id.calendar_tv));
        assertEquals("2024年01月31日", text(family, R.id.baby_birth_tv));
    }

    @Test
    public void invitesByPhoneLinksAnotherBabysRelativeAndRenamesHim() throws Exception {
        loginUser("13100000031");
        // Didi is created first and given the uncle, so he is a relative of another baby of this
        // user and can be offered for Lele later.
        int didi = request.createBaby("Didi", BIRTH, 0, RelationType.MOM).babyId;
        addRelative(didi, RelationType.UNCLE, "13700000033");
        request.createBaby("Lele", BIRTH, 0, RelationType.MOM);
        // preload makes Lele current, because Lele was created last.
        preload("Lele");
        InviteMembersActivity family = familyScreen();
        ViewGroup rows = (ViewGroup) family.findViewById(R.id.relation_ll);

        // the father's number on the invite screen, then the SMS to him
        family.findViewById(R.id.invite_btn).performClick();
        InviteFamilyActivity invite = start(InviteFamilyActivity.class, nextStarted(family));
        ((EditText) invite.findViewById(R.id.phone_et1)).setText("13700000032");
        invite.findViewById(R.id.invite_btn).performClick();
        // The invite's outcome appears as a popup window on the application, and that popup marks
        // the invite as handled.
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        assertEquals("13700000032", text(invite, R.id.invited_tv1));
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.sms).performClick();
        Intent sms = nextStarted(invite);
        // The SMS intent addresses the invited number with a trailing semicolon.
        assertEquals("smsto:13700000032;", sms.getDataString());
        // Meanwhile the family screen's row at index 1, the father's, changes to the invited
        // state.
        waitFor(() -> "已开通".equals(text(rows.getChildAt(1), R.id.invate_tv)));
        // a number already in the family is refused by the server
        ((EditText) invite.findViewById(R.id.phone_et2)).setText("13100000031");
        invite.findViewById(R.id.invite_btn).performClick();
        waitFor(() -> "13100000031当前已经是宝宝的家人，不需要添加".equals(ShadowToast.getTextOfLatestToast()));

        // "add another member" offers the uncle of the other baby
        family.findViewById(R.id.add_other_relative_rl).performClick();
        // The intent is kept so the linking screen's result can be delivered back to the others
        // screen later.
        Intent toOthers = nextStarted(family);
        InviteOthersActivity others = start(InviteOthersActivity.class, toOthers);
        ((EditText) others.findViewById(R.id.remark_et)).setText("Uncle Bo");
        others.findViewById(R.id.associate_other_ll).performClick();
        Intent toLink = nextStarted(others);
        AssociateWithOtherMembersActivity link = start(AssociateWithOtherMembersActivity.class, toLink);
        ListView candidates = (ListView) link.findViewById(R.id.listview);
        waitFor(() -> candidates.getAdapter() != null);
        // Exactly one candidate is offered, matching the one relative added to Didi.
        assertEquals(1, candidates.getAdapter().getCount());
        // the candidate's name opens the bar with its button
        shadowOf(Looper.getMainLooper()).idle();
        View candidate = candidates.getChildAt(0);
        tapOnScreen(candidate.findViewById(R.id.name_tv));
        int bar = app().getResources().getDimensionPixelSize(R.dimen.other_family_item_confirm_height);
        // The confirm bar counts as open only when its height reaches
        // other_family_item_confirm_height, so its button is tapped after that.
        waitFor(() -> candidate.findViewById(R.id.confirm_ll).getHeight() == bar);
        tapOnScreen(candidate.findViewById(R.id.confirm_btn));
        // The confirmation dialog is answered with its negative button, after which the linking
        // screen finishes.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_btn).performClick();
        waitFor(link::isFinishing);
        // The two screens were started separately, so the linking screen's result code and data
        // are handed to the others screen with receiveResult.
        shadowOf(others).receiveResult(toLink, shadowOf(link).getResultCode(), shadowOf(link).getResultIntent());
        // The seventh row, index 6, is the linked uncle under the remark typed on the others
        // screen.
        waitFor(() -> rows.getChildCount() == 7);
        assertEquals("Uncle Bo", text(rows.getChildAt(6), R.id.relation_remark));

        // his remark changed from his row
        rows.getChildAt(6).performClick();
        ModifyRelationActivity relation = start(ModifyRelationActivity.class, nextStarted(family));
        ((EditText) relation.findViewById(R.id.relation_et)).setText("Bobo");
        relation.findViewById(R.id.btn_ok).performClick();
        // The count is checked first so getChildAt(6) exists when its remark is read.
        waitFor(() -> rows.getChildCount() == 7 && "Bobo".equals(text(rows.getChildAt(6), R.id.relation_remark)));
        assertTrue(relation.isFinishing());
    }

    /** The invite to a father who has not logged in yet goes out again by SMS from his row, with the baby's link. */
    @Test
    public void inviteIsSentAgainFromTheRelativesRow() throws Exception {
        int lele = leleWithFather("13100000071", "13700000072");
        InviteMembersActivity family = familyScreen();
        ViewGroup rows = (ViewGroup) family.findViewById(R.id.relation_ll);
        // Row 1 is the father, who has not logged in.
        rows.getChildAt(1).performClick();
        ModifyRelationActivity father = start(ModifyRelationActivity.class, nextStarted(family));
        father.findViewById(R.id.btn_reinform).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.sms).performClick();
        Intent sms = nextStarted(father);
        assertEquals("smsto:13700000072", sms.getDataString());
        // The SMS body ends with the invite page path built from the baby id, for example
        // /invite_<id>.html.
        assertTrue(sms.getStringExtra("sms_body").endsWith("/invite_" + lele + ".html"));
    }

    @Test
    public void creatorRemovesMemberThenDeletesTheBaby() throws Exception {
        // The father logs in once first so that he exists as a user and his uid is known for the
        // status check, and then the mother logs in.
        int dad = loginUser("13700000042");
        loginUser("13100000041");
        int didi = request.createBaby("Didi", BIRTH, 0, RelationType.MOM).babyId;
        int lele = request.createBaby("Lele", BIRTH, 0, RelationType.MOM).babyId;
        addRelative(lele, RelationType.DAD, "13700000042");
        preload("Lele");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        // main's family entry, a sign without words once the baby has two relatives
        assertEquals("", text(main, R.id.invate_tv));
        tapOnScreen(main.findViewById(R.id.invate_tv));
        // Main's family entry queues the family screen, which is started from that intent.
        InviteMembersActivity family = start(InviteMembersActivity.class, nextStartedOf(InviteMembersActivity.class));
        ViewGroup rows = (ViewGroup) family.findViewById(R.id.relation_ll);
        // This father logged in before being added, so his row reaches the joined state, unlike
        // the father of the first test.
        waitFor(() -> rows.getChildCount() == 6 && "已加入".equals(text(rows.getChildAt(1), R.id.invate_tv)));

        // deleting the baby waits while another relative remains
        rows.getChildAt(0).performClick();
        ModifyRelationActivity early = start(ModifyRelationActivity.class, nextStarted(family));
        early.findViewById(R.id.btn_delete_baby).performClick();
        // The refusal is a dialog message, read through dialogMessage, because the father still
        // belongs to the family.
        assertEquals("删除其他关联家人后，才能删除此宝宝", dialogMessage());

        // the father is removed from his row
        rows.getChildAt(1).performClick();
        ModifyRelationActivity father = start(ModifyRelationActivity.class, nextStarted(family));
        father.findViewById(R.id.btn_delete).performClick();
        // The positive button confirms the removal.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        // The rows stay six, and the father's row goes back to the text of a relation nobody
        // holds.
        waitFor(() -> father.isFinishing() && rows.getChildCount() == 6 && "开通".equals(text(rows.getChildAt(1), R.id.invate_tv)));
        // The server keeps the father's relation, marked Status_Delete, so getRelativeInfo(dad)
        // still finds him.
        assertEquals(RelativeInfo.Status_Delete, request.getBabyDetail(lele).getRelativeInfo(dad).status);

        // the creator, now alone, deletes the baby from her own row; main goes on with the other baby
        rows.getChildAt(0).performClick();
        Intent toSelf = nextStarted(family);
        ModifyRelationActivity self = start(ModifyRelationActivity.class, toSelf);
        // On the creator's own row the exit button is hidden, and delete-baby is used instead.
        assertEquals(View.GONE, self.findViewById(R.id.btn_exit).getVisibility());
        self.findViewById(R.id.btn_delete_baby).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(self::isFinishing);
        // Handing the result to the family screen makes it finish, and main moves to the remaining
        // baby.
        shadowOf(family).receiveResult(toSelf, shadowOf(self).getResultCode(), shadowOf(self).getResultIntent());
        waitFor(() -> MyApplication.getBabyId() == didi);
        assertTrue(family.isFinishing());
        assertEquals("Didi宝宝动态", text(main, R.id.title_tv));
        // The mother's own relation to Lele is marked deleted on the server as well.
        assertEquals(RelativeInfo.Status_Delete, request.getBabies().getBabyItem(lele).userRelation.status);
    }

    @Test
    public void relativeLeavesHisOnlyBabyAndIsAskedToCreateOne() throws Exception {
        loginUser("13700000052");
        loginUser("13100000051");
        int lele = request.createBaby("Lele", BIRTH, 0, RelationType.MOM).babyId;
        addRelative(lele, RelationType.F_GRANDPA, "13700000052");
        // The grandfather logged in first so that he exists as a user; he logs in again here so
        // the screens run as him.
        loginUser("13700000052");
        preload("Lele");
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        InviteMembersActivity family = familyScreen();
        ViewGroup rows = (ViewGroup) family.findViewById(R.id.relation_ll);

        // from his own row; with no baby left main opens creating one
        rows.getChildAt(RelationType.F_GRANDPA).performClick();
        Intent toSelf = nextStarted(family);
        ModifyRelationActivity self = start(ModifyRelationActivity.class, toSelf);
        // On a non-creator's own row the remove button is hidden, and exit is used instead.
        assertEquals(View.GONE, self.findViewById(R.id.btn_delete).getVisibility());
        self.findViewById(R.id.btn_exit).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_btn).performClick();
        waitFor(self::isFinishing);
        shadowOf(family).receiveResult(toSelf, shadowOf(self).getResultCode(), shadowOf(self).getResultIntent());
        // With no baby left, main starts the create-baby screen and finishes itself.
        assertEquals(CreateBabyAccountActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals(RelativeInfo.Status_Delete, request.getBabies().getBabyItem(lele).userRelation.status);
    }

    @Test
    public void mainNoticesBeingAddedSwitchesRefreshesAndNoticesBeingRemoved() throws Exception {
        loginUser("13100000061");
        int lele = request.createBaby("Lele", BIRTH, 0, RelationType.MOM).babyId;
        int grandma = addRelative(lele, RelationType.F_GRANDMA, "13700000063");
        int dad = loginUser("13700000062");
        request.createBaby("Beibei", BIRTH, 0, RelationType.DAD);
        preload("Beibei");
        // The father is added to Lele only after main's baby is set to Beibei, so main starts
        // without knowing Lele.
        as("13100000061", () -> addRelative(lele, RelationType.DAD, "13700000062"));
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());

        // the poll reports the new baby (bc 1) and main shows who invited him
        ViewGroup tip = (ViewGroup) main.findViewById(R.id.tip_rl);
        // The tip row appears only once the poll has reported the new baby.
        waitFor(() -> tip.getChildCount() > 0);
        assertEquals("Lele爸爸,Lele妈妈邀请你去看Lele哦，点击这里切换宝宝", text(tip.getChildAt(0), R.id.tip_tv));

        // the babies popup under the name switches to Lele
        main.findViewById(R.id.baby_info_rl).performClick();
        babyItem(shadowOf(app()).getLatestPopupWindow().getContentView(), "Lele").performClick();
        assertEquals(lele, MyApplication.getBabyId());
        assertEquals("Lele宝宝动态", text(main, R.id.title_tv));

        // the grandmother is removed; the poll's rc makes main refresh Lele, which tells of it
        as("13100000061", () -> assertEquals(0, request.deleteRelation(grandma, lele)));
        // main only sends this request to RequestService, so the service is built and run by hand
        // with the recorded intent.
        Intent refresh = startedRequest("action_refresh_baby_info");
        assertEquals(lele, refresh.getIntExtra("baby_id", 0));
        Robolectric.buildService(RequestService.class, refresh).create().startCommand(0, 1);
        waitFor(() -> dialogMessage().startsWith("Lele奶奶已被妈妈移出Lele家"));

        // removed himself (bc -1): main says so and goes back to his own baby
        as("13100000061", () -> assertEquals(0, request.deleteRelation(dad, lele)));
        // No service is run by hand here: the poll alone makes main show this dialog and go back
        // to Beibei.
        waitFor(() -> dialogMessage().startsWith("Lele妈妈已将你移出Lele宝宝家庭"));
        assertEquals("Beibei宝宝动态", text(main, R.id.title_tv));
    }

    @Test
    public void refreshBringsTheNameAnotherRelativeGaveToMain() throws Exception {
        int lele = leleWithFather("13100000151", "13700000152");

        // the father renames the baby on his phone; main's refresh brings the new name
        as("13700000152", () -> assertEquals(0, request.modifyBabyName(lele, "Niuniu")));
        BabyMainActivity main = start(BabyMainActivity.class, new Intent());
        // Main first shows the locally held name, and the title changes only after the refresh
        // request runs.
        assertEquals("Lele宝宝动态", text(main, R.id.title_tv));
        Robolectric.buildService(RequestService.class, startedRequest("action_refresh_baby_info")).create().startCommand(0, 1);
        waitFor(() -> "Niuniu宝宝动态".equals(text(main, R.id.title_tv)));
        // The refresh also updates the name MyApplication holds.
        assertEquals("Niuniu", MyApplication.getBabyName());
    }

    // ---------------------------------------------------------------- helpers

    /** The family screen, once it lists its six direct relation rows. */
    private InviteMembersActivity familyScreen() throws Exception {
        InviteMembersActivity family = start(InviteMembersActivity.class, new Intent());
        ViewGroup rows = (ViewGroup) family.findViewById(R.id.relation_ll);
        // The rows are filled after the screen starts, so the test waits for all six.
        waitFor(() -> rows.getChildCount() == 6);
        return family;
    }

    /** The mother logs in and creates Lele, invites the father, and Lele is loaded as after login; Lele's id. */
    private int leleWithFather(String mother, String father) throws Exception {
        loginUser(mother);
        int lele = request.createBaby("Lele", BIRTH, 0, RelationType.MOM).babyId;
        addRelative(lele, RelationType.DAD, father);
        preload("Lele");
        return lele;
    }

    /** After a login that made the named baby current, the post-login preload loads the babies' relatives and opens main. */
    private void preload(String current) throws Exception {
        // Picks the baby by name from the server's list; with no break, the last match wins if
        // names repeat.
        for (BabyItem item : request.getBabies().babyItemList) {
            if (item.baby.name.equals(current)) {
                MyApplication.setBabyInfo(item.baby);
            }
        }
        // Starting the transition screen runs the preload, and main's queued intent is only read,
        // never started; the tests start main themselves.
        start(LoginTransitionActivity.class, new Intent());
        nextStartedOf(BabyMainActivity.class);
    }

    /** Adds a relative by phone number as the invite screens do; returns the relative's uid. */
    private int addRelative(int babyId, int relation, String mobile) {
        ArrayList<AddRelItem> items = new ArrayList<AddRelItem>();
        // Each relative is sent with the country code 86 and RelationType.getRelation(relation) as
        // the display name.
        items.add(new AddRelItem(relation, mobile, RelationType.getRelation(relation), "86"));
        // Only one item is sent, so the first result holds the new relative's uid.
        return request.addFullRel(babyId, items).relResultList.get(0).userId;
    }

    /** Does something as another user (a relative on another phone), then logs this phone's user back in. */
    private void as(String otherMobile, Runnable action) throws Exception {
        int me = MyApplication.getLoginUserId();
        // This phone's mobile is read from the local relatives table for the current baby, so as
        // needs a current baby that this user belongs to.
        String myMobile = RelativesTable.getRelativeInfo(me, MyApplication.getBabyId()).userInfo.mobile;
        loginUser(otherMobile);
        action.run();
        loginUser(myMobile);
    }

    /** The message of the latest dialog with one ("" while none). */
    private static String dialogMessage() {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        View message = d == null ? null : d.findViewById(R.id.message);
        // Returns an empty string both when no dialog was shown and when the latest dialog has no
        // message view.
        return message == null ? "" : ((TextView) message).getText().toString();
    }

    /** The item of the babies popup showing the given name. */
    private static View babyItem(View popup, String name) {
        // The popup's items sit inside the first child of babies_hlv, so the search walks that
        // child's children.
        ViewGroup items = (ViewGroup) ((ViewGroup) popup.findViewById(R.id.babies_hlv)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            View name_tv = items.getChildAt(i).findViewById(R.id.name_tv);
            if (name_tv != null && name.equals(((TextView) name_tv).getText().toString())) {
                return items.getChildAt(i);
            }
        }
        // Fails the test when no item in the popup shows the name.
        throw new AssertionError("no baby " + name + " in the popup");
    }

    private Baby currentOnServer() {
        // The current baby as the server lists it, not as it is cached on the phone.
        return request.getBabies().getBabyItem(MyApplication.getBabyId()).baby;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
