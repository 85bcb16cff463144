/*
 * Lists residents, either of one room or, when no room id is passed, across all rooms matching
 * optional search criteria from the intent: name, sex, ID number, age and type. Each onResume
 * calls getpersonallist, which builds the query, loads the rows into personaldata and, in room
 * mode only, appends a synthetic row with PersonalID -1 holding the room's latest InterView entry.
 * The adapter shows real rows and the synthetic row differently, according to the sign of the id.
 * Taps are routed by id and mode. The synthetic row opens ModifyInterviewActivity. In search mode
 * a resident tap reopens this activity for that resident's room, and in room mode it opens
 * PersonalDetailActivity.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.mimetra.interview.ModifyInterviewActivity;
import com.mimetra.wtgrid2.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PersonalMngActivity extends Activity {

    private ListView personallist;

    /**
     * Each of these six starts empty, but getString stores null for any missing extra; the code
     * tests them with TextUtils.isEmpty, which treats null and "" alike as "not given".
     */
    private String roomid = "";
    private String psname = "";
    private String pssex = "";
    private String pscard = "";
    private String psyear = "";
    private String pstype = "";

    /**
     * Query rows plus, in room mode, the synthetic visit row at the end; replaced on every
     * onResume.
     */
    private List<Map<String, Object>> personaldata;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.personal);

        Intent intent = getIntent();
        this.roomid = intent.getExtras().getString("roomid");
        this.psname = intent.getExtras().getString("psname");
        this.pssex = intent.getExtras().getString("pssex");
        this.pscard = intent.getExtras().getString("pscard");
        this.psyear = intent.getExtras().getString("psyear");
        this.pstype = intent.getExtras().getString("pstype");

        this.personallist = (ListView) this.findViewById(R.id.personal_list);

        this.personallist.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The id must be stored as a String. Only a negative id, such as the synthetic -1
                // row, takes the visit branch; an id of 0 is treated as a resident.
                int iPersonalID = Integer.parseInt((String) (personaldata.get(position)).get("PersonalID"));

                if (iPersonalID < 0) {
                    Intent intent = new Intent(PersonalMngActivity.this, ModifyInterviewActivity.class);
                    intent.putExtra("RoomID", PersonalMngActivity.this.roomid);
                    // Months is passed as the text "1", not as an int extra.
                    intent.putExtra("Months", "1");
                    startActivity(intent);
                } else {
                    // An empty room id means this screen is showing search results, so the tapped
                    // resident's room is looked up first. The int id is concatenated unquoted,
                    // which is safe to parse because it came from parseInt.
                    if (TextUtils.isEmpty(PersonalMngActivity.this.roomid)) {
                        DatabaseHelper databasehelper = new DatabaseHelper(PersonalMngActivity.this);
                        String roomid = databasehelper.executeScalarString("select RoomID from GridPersonal where PersonalID="
                                + iPersonalID);
                        databasehelper.close();

                        // 跳转到界面
                        Intent intent = new Intent(PersonalMngActivity.this, PersonalMngActivity.class);
                        // The new instance gets only roomid, so its search extras read as null and
                        // it lists that whole room in room mode.
                        intent.putExtra("roomid", roomid);
                        startActivity(intent);
                    } else {
                        // 跳转到界面
                        Intent intent = new Intent(PersonalMngActivity.this, com.mimetra.personal.PersonalDetailActivity.class);
                        // Room mode: the resident's id is passed as text to the detail screen.
                        intent.putExtra("personalid", String.valueOf(iPersonalID));
                        startActivity(intent);
                    }
                }
            }
        });

        this.initLoginTitle();
    }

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
        // INVISIBLE keeps the button's space in the title bar; its listener is still attached but
        // cannot be tapped.
        rightBtn.setVisibility(View.INVISIBLE);
        rightBtn.setTitle("更新");
        rightBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), CheckActivity.class);
                intent.putExtra("update", "GridPersonal");
                startActivity(intent);
            }
        });

        DatabaseHelper databasehelper = new DatabaseHelper(this);
        // In search mode roomid is null or empty, so this looks up RoomID=NULL or RoomID='' as the
        // subtitle key.
        String RoomAddress = databasehelper.executeScalarString("select RoomAddress from GridRoom where RoomID="
                + sqlLiteral(this.roomid));
        databasehelper.close();

        title_info.setText("人员信息");
        title_info2.setVisibility(View.VISIBLE);
        title_info2.setText(RoomAddress);
    }

    /**
     * Room mode filters on the room alone and ignores every search field. Search mode starts from
     * RoomID>0 so that each optional criterion can simply be appended with " and".
     */
    public void getpersonallist() {
        DatabaseHelper databasehelper = new DatabaseHelper(this);
        String sql = "";
        sql = "select GridPersonal.PersonalID,GridPersonal.PersonalName,GridPersonal.Relation,GridPersonal.Notional,GridPersonal.Sex,Birthday,PersonalNumber,Company, TPersonalType.CodeName as PersonalTypeName from GridPersonal "
                + "left join SysCode TPersonalType on TPersonalType.codeNo=GridPersonal.PersonalTypeID and TPersonalType.CodeFlag='GridPersonal_PersonalTypeID' ";
        if (!TextUtils.isEmpty(this.roomid)) {
            sql += "where GridPersonal.RoomID=" + sqlLiteral(this.roomid);
        } else {
            sql += "where GridPersonal.RoomID>0";
            if (!TextUtils.isEmpty(this.psname)) {
                // A substring match with embedded quotes doubled; a % or _ typed by the user still
                // acts as a LIKE wildcard.
                sql += " and GridPersonal.PersonalName like '%" + this.psname.replace("'", "''") + "%'";
            }
            if (!TextUtils.isEmpty(this.pssex)) {
                // Only exactly 男 or 女 adds a clause; any other text leaves sex unfiltered.
                if (this.pssex.equals("男")) {
                    sql += " and GridPersonal.Sex=1";
                }
                if (this.pssex.equals("女")) {
                    sql += " and GridPersonal.Sex=2";
                }
            }
            if (!TextUtils.isEmpty(this.pscard)) {
                sql += " and GridPersonal.PersonalNumber like '%" + this.pscard.replace("'", "''") + "%'";
            }
            // age or age range ("min-max") converted to birth years
            if (!TextUtils.isEmpty(this.psyear)) {
                // With current year Y, "30" keeps birth years equal to Y-30. "20-40" keeps years
                // from Y-40 up to Y-20, and "-40" keeps only those of Y-40 or later. For "20-"
                // split drops the trailing empty part, leaving one element, hence the length
                // check. Years are compared as four-character text, and non-numeric input throws
                // NumberFormatException.
                Calendar c = Calendar.getInstance();
                int CurYear = c.get(Calendar.YEAR);
                if (this.psyear.indexOf("-") < 0) {
                    int iYear = CurYear - Integer.parseInt(this.psyear);
                    sql += " and substr(GridPersonal.Birthday,1,4)='" + iYear + "'";
                } else {
                    String[] years = this.psyear.split("-");
                    if (!TextUtils.isEmpty(years[0])) {
                        int iYear = CurYear - Integer.parseInt(years[0]);
                        sql += " and substr(GridPersonal.Birthday,1,4)<='" + iYear + "'";
                    }
                    if (years.length > 1 && !TextUtils.isEmpty(years[1])) {
                        int iYear = CurYear - Integer.parseInt(years[1]);
                        sql += " and substr(GridPersonal.Birthday,1,4)>='" + iYear + "'";
                    }
                }
            }
            if (!TextUtils.isEmpty(this.pstype)) {
                // Parsed as an int before concatenation, so a non-numeric type throws
                // NumberFormatException.
                sql += " and GridPersonal.PersonalTypeID=" + Integer.parseInt(this.pstype);
            }
        }
        this.personaldata = databasehelper.executeScalarTable(sql);

        // This runs in both modes; in search mode its key is NULL or '', and the result is used
        // only when a room id is set. Element 0 is read as the visit date and element 1 as its
        // content.
        List<String> lastinterview = databasehelper
                .executeScalarArray("select InterViewDate,InterViewContent from InterView where RoomID="
                        + sqlLiteral(this.roomid) + " order by InterViewDate desc limit 1");
        // extra row for the latest home visit of the room
        if (!TextUtils.isEmpty(this.roomid)) {
            // Every key the adapter reads is filled so its toString calls succeed, and PersonalID
            // -1 sends the row down the visit branch. The row is appended last, so it shows at the
            // bottom of the list.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("PersonalID", "-1");
            map.put("PersonalName", "入户走访");
            map.put("Notional", "");
            map.put("Sex", "1");
            map.put("Birthday", "");
            map.put("PersonalNumber", "");
            map.put("PersonalTypeName", "");
            // A non-empty result is assumed to hold both elements; Relation carries the formatted
            // date and Company the content, which the adapter shows in the card and company
            // fields.
            if (lastinterview.size() > 0) {
                map.put("Relation", Utilities.getTimeInfo(lastinterview.get(0)));
                map.put("Company", lastinterview.get(1));
            } else {
                map.put("Company", "");
                map.put("Relation", "");
            }
            // Adds to the list returned by executeScalarTable, so that list must be modifiable.
            personaldata.add(map);
        }

        databasehelper.close();
        PersonalListAdapter personalAdapter = new PersonalListAdapter();
        this.personallist.setAdapter(personalAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        getpersonallist();
    }

    private static String sqlLiteral(String value) {
        return value == null ? "NULL" : "'" + value.replace("'", "''") + "'";
    }

    /**
     * Identical rendering rules to the room list screen. Here the non-positive branch is reached
     * by the synthetic visit row.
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
            return pos;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The synthetic row stores "-1" and "1" as text, so these parses succeed for it as
            // well as for database rows.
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
                // With 18 digits, the first six and last four stay visible; any other length,
                // including the synthetic row's empty string, shows eight asterisks.
                PersonalNumber = PersonalNumber.substring(0, 6) + "********" + PersonalNumber.substring(14, 18);
            } else {
                PersonalNumber = "********";
            }
            if (Relation.length() > 0) {
                PersonalName = "【" + Relation + "】" + PersonalName;
            }
            if (Notional.equals("汉")) {
                Notional = "";
            } else {
                Notional += "族";
            }
            if (Sex == 1) {
                PersonalName += "(" + Notional + "男)";
            } else {
                PersonalName += "(" + Notional + "女)";
            }
            // The synthetic row passes an empty birthday here; its age result is discarded because
            // the visit branch blanks the age field.
            int iAge = Utilities.getAge(Birthday);
            String sAge = "";
            if (iAge > 0) {
                sAge = iAge + "岁";
            }

            LayoutInflater mInflater = LayoutInflater.from(PersonalMngActivity.this);
            View view = mInflater.inflate(R.layout.personal_item, null);
            // Negative-id rows ignore the name, sex and age computed above and show the visit
            // label, the formatted date and the visit content.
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
