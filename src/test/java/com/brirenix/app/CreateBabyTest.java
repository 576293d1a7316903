/*
 * Drives a new user's first-baby flow through Robolectric screen by screen. A popup leads to the
 * creation screen, whose date dialog and two choice-list screens fill in birth date, sex and
 * relation, and registration leads to the family screen. The phone numbers entered there are then
 * compared with what the server reports for the baby, and the login transition is followed to the
 * main screen. Each screen is started from the intent its predecessor started, fetched with
 * nextStarted, so the steps only work in this order.
 */
package com.brirenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.CreateBabyAccountActivity;
import com.brirenix.activity.CreateBabyPopupActivity;
import com.brirenix.activity.CustomItemSelectActivity;
import com.brirenix.activity.LoginTransitionActivity;
import com.brirenix.activity.SetFamilyAccountActivity;
import com.brirenix.bean.Baby;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/** A new user creates the first baby, sets family phone accounts, and the post-login preload leads to main. */
public class CreateBabyTest extends AppTest {

    @Test
    public void firstBabyThenFamilyThenMain() throws Exception {
        loginUser("13900000002");
        CreateBabyPopupActivity popup = start(CreateBabyPopupActivity.class, new Intent());
        popup.findViewById(R.id.btn_ok).performClick();
        // The creation screen starts from the exact intent the popup's OK button started, so it
        // sees whatever extras the popup put in.
        CreateBabyAccountActivity create = start(CreateBabyAccountActivity.class, nextStarted(popup));

        ((EditText) create.findViewById(R.id.name_et)).setText("Doudou");
        create.findViewById(R.id.choose_date_ll).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so month 4 is May; this is why the server's birthday
        // later formats as 2025-05-20.
        picker.updateDate(2025, 4, 20);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dialog's date callback and dismissal before the next
        // tap.
        shadowOf(Looper.getMainLooper()).idle();
        create.findViewById(R.id.choose_sex_rl).performClick();
        choose(create, 1); // 女
        create.findViewById(R.id.relation_rl).performClick();
        choose(create, 1); // 爸爸
        create.findViewById(R.id.register_btn).performClick();

        // Registering starts the family screen; its intent is checked before that screen is
        // launched from it.
        Intent family = nextStarted(create);
        assertEquals(SetFamilyAccountActivity.class.getName(), family.getComponent().getClassName());
        // A positive id shows the baby was created and made the app's current baby.
        assertTrue(MyApplication.getBabyId() > 0);
        assertEquals("Doudou", MyApplication.getBabyName());

        // two relatives' phone numbers (the creator's own relation has no row)
        SetFamilyAccountActivity set = start(SetFamilyAccountActivity.class, family);
        ((EditText) set.findViewById(R.id.phone_et0)).setText("13700000003");
        ((EditText) set.findViewById(R.id.phone_et2)).setText("13700000004");
        set.findViewById(R.id.set_btn).performClick();
        // The confirmation popup appears only after the numbers are sent, so the test polls for
        // it.
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != null);
        PopupWindow invited = shadowOf(app()).getLatestPopupWindow();
        invited.getContentView().findViewById(R.id.btn_ok).performClick();

        // the server holds the baby as entered, the creator as father, mother and grandfather by phone
        RequestUtil request = new RequestUtil();
        // Taking the first baby relies on this fresh account owning only the one just created.
        Baby baby = request.getBabies().babyItemList.get(0).baby;
        assertEquals(Baby.SEX_GIRL, baby.gender);
        // The birthday comes back in epoch milliseconds and is formatted in the default time zone
        // to get the calendar day.
        assertEquals("2025-05-20", new SimpleDateFormat("yyyy-MM-dd").format(new Date(baby.birthday)));
        // A TreeMap orders relatives by relationType, so toString gives one fixed string: 0 and 2
        // hold the numbers typed into phone_et0 and phone_et2, and 1 holds the creator's own
        // number.
        Map<Integer, String> relatives = new TreeMap<Integer, String>();
        for (RelativeInfo relative : request.getBabyDetail(baby.id).relatives) {
            relatives.put(relative.relationType, relative.userInfo.mobile);
        }
        assertEquals("{0=13700000003, 1=13900000002, 2=13700000004}", relatives.toString());

        // The transition screen runs from the intent the family screen started once the popup was
        // confirmed.
        LoginTransitionActivity transition = start(LoginTransitionActivity.class, nextStarted(set));
        Intent main = nextStarted(transition);
        assertEquals(BabyMainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("createBaby", false));
        // Besides the main screen, the transition starts a preload service whose req_method extra
        // names the album request.
        assertEquals("action_get_all_baby_album",
                shadowOf(transition).getNextStartedService().getStringExtra("req_method"));
        BabyMainActivity home = start(BabyMainActivity.class, main);
        // The main screen's title is the baby's name followed by a fixed suffix.
        assertEquals("Doudou宝宝动态", ((TextView) home.findViewById(R.id.title_tv)).getText().toString());
    }

    /** Taps the row of the choice list the creation screen opened; its answer goes back to the screen. */
    private void choose(CreateBabyAccountActivity create, int row) throws Exception {
        // Each tap on a choice row starts a selection screen, whose intent is taken here and used
        // to launch it.
        Intent pick = nextStarted(create);
        CustomItemSelectActivity select = start(CustomItemSelectActivity.class, pick);
        ListView rows = (ListView) select.findViewById(R.id.relation_info);
        // The row index is passed as view position and id alike.
        rows.performItemClick(rows.getChildAt(row), row, row);
        // Robolectric does not hand a finished activity's result back, so the choice list's result
        // code and intent are delivered to the creation screen by hand.
        shadowOf(create).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
    }
}
