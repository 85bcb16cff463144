/*
 * Shows the residents of one room in a list and hands the tapped resident back to the activity
 * that opened this one. onCreate reads the room id and a filter flag from the intent, wires the
 * row-click handler, and fills the title bar, including the room address looked up in GridRoom.
 * Each onResume calls getpersonallist, which queries GridPersonal, stores the rows in personaldata
 * and binds a fresh PersonalListAdapter. The adapter and the click handler both index into that
 * list by position, so a row's position must match its index in personaldata. A tap returns result
 * code 20 with the resident's id and name, then finishes.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.common.Utilities;
import com.mimetra.grid.CheckActivity;
import com.mimetra.wtgrid2.R;

import java.util.List;
import java.util.Map;

public class PersonalListActivity extends Activity {

    private ListView personallist;

    /**
     * When 1, getpersonallist keeps only rows with Sex = 2 and a Birthday inside the fixed range;
     * any other value lists the whole room. Bundle.getInt yields 0 for a missing extra, so callers
     * that omit it get the unfiltered list.
     */
    private int IsNewPersonal = 0;

    /**
     * Room key used by every query in this class, always passed through sqlLiteral.
     */
    private String roomid;

    /**
     * One map per result row, keyed by column name; replaced wholesale on every onResume.
     */
    private List<Map<String, Object>> personaldata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.personal);

        Intent intent = getIntent();
        this.roomid = intent.getExtras().getString("roomid");
        this.IsNewPersonal = intent.getExtras().getInt("IsNewPersonal");

        this.personallist = (ListView) this.findViewById(R.id.personal_list);

        this.personallist.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The PersonalID value is cast to String, so rows must hold it as text; parsing
                // and re-stringifying normalises it, e.g. "0012" is returned as "12", and a
                // non-numeric value throws NumberFormatException.
                int iPersonalID = Integer.parseInt((String) (personaldata.get(position)).get("PersonalID"));
                String iPersonalName = (String) (personaldata.get(position)).get("PersonalName");
                Intent intent = new Intent();
                intent.putExtra("personalid", String.valueOf(iPersonalID));
                intent.putExtra("personalname", iPersonalName);
                // Result code 20 is what the caller must test for; the back button finishes
                // without setting a result.
                setResult(20, intent);
                finish();
            }
        });

        // The list itself is loaded in onResume rather than here, so it is re-queried whenever
        // this screen returns to the front, for instance after the update screen started from the
        // right button.
        this.initLoginTitle();
    }

    /**
     * Sets up the back and update buttons and shows the room address as a subtitle. The address
     * lookup goes through sqlLiteral, so a null room id becomes RoomID=NULL, which in SQL matches
     * no row.
     */
    private void initLoginTitle() {
        MMImageButton leftBtn = (MMImageButton) findViewById(R.id.title_btn4);
        MMImageButton rightBtn = (MMImageButton) findViewById(R.id.title_btn1);

        TextView title_info = (TextView) findViewById(R.id.title);
        TextView title_info2 = (TextView) findViewById(R.id.chat_WarnNote);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setTitle("返回");
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                finish();
            }
        });
        rightBtn.setVisibility(View.VISIBLE);
        rightBtn.setTitle("更新");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens CheckActivity with update=GridPersonal; no result is awaited, and the list
                // is refreshed by onResume once this activity is resumed.
                Intent intent = new Intent(getApplicationContext(), CheckActivity.class);
                intent.putExtra("update", "GridPersonal");
                startActivity(intent);
            }
        });

        DatabaseHelper databasehelper = new DatabaseHelper(this);
        String RoomAddress = databasehelper.executeScalarString("select RoomAddress from GridRoom where RoomID="
                + sqlLiteral(this.roomid));
        databasehelper.close();

        title_info.setText("人员信息");
        title_info2.setVisibility(View.VISIBLE);
        title_info2.setText(RoomAddress);
    }

    /**
     * Both branches select the same columns. The LEFT JOIN on SysCode, restricted to the
     * GridPersonal_PersonalTypeID code flag, keeps residents that have no matching type code; for
     * them PersonalTypeName is null. BETWEEN includes both date bounds.
     */
    public void getpersonallist() {
        DatabaseHelper databasehelper = new DatabaseHelper(this);
        String sql = "";
        if (this.IsNewPersonal == 1) {
            sql = "select GridPersonal.PersonalID,GridPersonal.PersonalName,GridPersonal.Relation,GridPersonal.Notional,GridPersonal.Sex,Birthday,PersonalNumber,Company, TPersonalType.CodeName as PersonalTypeName from GridPersonal "
                    + "left join SysCode TPersonalType on TPersonalType.codeNo=GridPersonal.PersonalTypeID and TPersonalType.CodeFlag='GridPersonal_PersonalTypeID' where GridPersonal.RoomID="
                    + sqlLiteral(this.roomid) + " and GridPersonal.Sex = 2 and GridPersonal.Birthday Between '1968-01-01' and '1995-01-01'";
        } else {
            sql = "select GridPersonal.PersonalID,GridPersonal.PersonalName,GridPersonal.Relation,GridPersonal.Notional,GridPersonal.Sex,Birthday,PersonalNumber,Company, TPersonalType.CodeName as PersonalTypeName from GridPersonal "
                    + "left join SysCode TPersonalType on TPersonalType.codeNo=GridPersonal.PersonalTypeID and TPersonalType.CodeFlag='GridPersonal_PersonalTypeID' where GridPersonal.RoomID="
                    + sqlLiteral(this.roomid);
        }

        // A new helper is opened and closed per call. A new adapter is set rather than notifying
        // the old one, so the ListView re-reads the replaced list.
        this.personaldata = databasehelper.executeScalarTable(sql);
        databasehelper.close();
        PersonalListAdapter personalAdapter = new PersonalListAdapter();
        this.personallist.setAdapter(personalAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getpersonallist();
    }

    /**
     * Wraps a value in single quotes and doubles any embedded quote, so "O'Neil" becomes
     * 'O''Neil'; null becomes the bare keyword NULL.
     */
    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Reads the outer personaldata field on every call instead of holding its own copy.
     */
    private class PersonalListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return personaldata.size();
        }

        @Override
        public Object getItem(int position) {
            return personaldata.get(position);
        }

        @Override
        public long getItemId(int pos) {
            // The position doubles as the row id, so the id passed to onItemClick equals the
            // position.
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every column is read with toString, so each of these eight values must be non-null
            // in the row; PersonalID and Sex must also parse as integers.
            int PersonalID = Integer.parseInt((personaldata.get(position)).get("PersonalID").toString());
            String PersonalName = (personaldata.get(position)).get("PersonalName").toString();
            String Relation = (personaldata.get(position)).get("Relation").toString();
            int Sex = Integer.parseInt((personaldata.get(position)).get("Sex").toString());
            String Birthday = (personaldata.get(position)).get("Birthday").toString();
            String Notional = (personaldata.get(position)).get("Notional").toString();
            String PersonalNumber = (personaldata.get(position)).get("PersonalNumber").toString();
            String Company = (personaldata.get(position)).get("Company").toString();
            // mask the middle digits of an 18-digit ID number
            if (PersonalNumber.length() == 18) {
                // For example "123456789012345678" is shown as "123456********5678"; any other
                // length, including an empty string, is shown as eight asterisks only.
                PersonalNumber = PersonalNumber.substring(0, 6) + "********" + PersonalNumber.substring(14, 18);
            } else {
                PersonalNumber = "********";
            }
            // A non-empty relation is put in brackets before the name, e.g. relation "R" and name
            // "N" give "【R】N".
            if (Relation.length() > 0) {
                PersonalName = "【" + Relation + "】" + PersonalName;
            }
            // Only "汉" is dropped; any other value gets "族" appended, so an empty Notional becomes
            // "族" on its own.
            if (Notional.equals("汉")) {
                Notional = "";
            } else {
                Notional += "族";
            }
            // Sex 1 gives 男; every other value, including 0, gives 女.
            if (Sex == 1) {
                PersonalName += "(" + Notional + "男)";
            } else {
                PersonalName += "(" + Notional + "女)";
            }
            int iAge = Utilities.getAge(Birthday);
            String sAge = "";
            // Only a positive age from Utilities.getAge is shown; zero or a negative result leaves
            // the age field blank.
            if (iAge > 0) {
                sAge = iAge + "岁";
            }

            LayoutInflater mInflater = LayoutInflater.from(PersonalListActivity.this);
            // A new row view is inflated on every call; convertView is not used.
            View view = mInflater.inflate(R.layout.personal_item, null);
            // Rows with a positive id are shown as residents. A zero or negative id is shown as a
            // home-visit row, with Relation in the card field, which here can only come from such
            // an id in GridPersonal.
            if (PersonalID > 0) {
                TextView txtName = (TextView) view.findViewById(R.id.personal_name);
                TextView txtAge = (TextView) view.findViewById(R.id.personal_age);
                TextView txtCard = (TextView) view.findViewById(R.id.personal_carnumber);
                TextView txtCom = (TextView) view.findViewById(R.id.personal_company);

                txtName.setText(PersonalName);
                txtAge.setText(sAge);
                txtCard.setText(PersonalNumber);
                txtCom.setText(Company);
            } else {
                TextView txtName = (TextView) view.findViewById(R.id.personal_name);
                TextView txtAge = (TextView) view.findViewById(R.id.personal_age);
                TextView txtCard = (TextView) view.findViewById(R.id.personal_carnumber);
                TextView txtCom = (TextView) view.findViewById(R.id.personal_company);

                txtName.setText("入户走访");
                txtAge.setText("");
                txtCard.setText(Relation);
                txtCom.setText(Company);
            }

            return view;
        }

    }
}
