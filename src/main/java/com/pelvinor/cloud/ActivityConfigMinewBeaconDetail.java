package com.pelvinor.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.pelvinor.cloud.utilities.OffsetTable;
import com.pelvinor.cloud.view.PairingProgressFragment;

import com.minew.beaconset.d_2;
import com.minew.beaconset.f_2;
import com.minew.beaconset.g_2;

import androidx.fragment.app.FragmentActivity;

import app.dao.DaoMaster;
import app.dao.DaoSession;

import beacon.model.Beacon2;

import org.greenrobot.greendao.database.Database;

import java.util.List;

public class ActivityConfigMinewBeaconDetail extends FragmentActivity implements com.minew.beaconset.e_2, g_2 {
    TextView uuidTv;
    TextView majorTv;
    TextView minorTv;
    TextView txPowerTv;
    TextView ixTv;
    TextView deviceNameTv;
    TextView pwTv;
    private Database database = null;
    private DaoMaster.DevOpenHelper dbBuilder = null;
    private Beacon2 pairingParams = null;

    private String uuid = null;
    private String major = null;
    private String minor = null;
    private int txPower;
    private int ixInterval;
    private String deviceName = null;
    private String pairingPassword = null;
    private String uploadPassword = null;

    private com.minew.beaconset.c_2 beacon = null;
    private f_2 scanner = null;
    private d_2 beaconConnection = null;
    private DaoSession daoSession = null;
    private boolean configuring = false;
    private boolean beaconFound = false;

    private PairingProgressFragment pairingFragment = null;

    @Override
    public void a(List<com.minew.beaconset.c_2> ds) {

    }

    @Override
    public void a(com.minew.beaconset.a s) {

    }

    @Override
    public void b(List<com.minew.beaconset.c_2> ds) {

    }

    @Override
    public void c(List<com.minew.beaconset.c_2> ds) {
        if (beaconFound) {
            return;
        }
        for (int i = 0; i < ds.size(); i++) {
            com.minew.beaconset.c_2 tempBeacon = ds.get(i);
            if (tempBeacon.c().equals(beacon.c())) {
                // found beacon
                beaconFound = true;
                beacon = tempBeacon;
                connectBeacon(beacon);
            }
        }
    }

    @Override
    public void a(d_2 connection, com.minew.beaconset.b state) {
        if (state != com.minew.beaconset.b.BeaconStatus_Connected)
            return;
        if (configuring) {
            connection.a(uploadPassword, uuidTv.getText().toString(), majorTv.getText().toString(), minorTv.getText().toString(),
                    (int) txPowerTv.getTag(), (int) ixTv.getTag(), deviceNameTv.getText().toString(),
                    pairingPassword == null ? uploadPassword : pairingPassword);
            return;
        }
        uuidTv.setText(beacon.f());
        majorTv.setText(beacon.d());
        minorTv.setText(beacon.e());
        txPowerTv.setTag(beacon.g());
        txPowerTv.setText(OffsetTable.offsets.get(beacon.g()) + " dBm");
        ixTv.setTag(beacon.h());
        ixTv.setText(beacon.h() * 100 + "ms");
        deviceNameTv.setText(beacon.a());
        pairingFragment.dismiss();
    }

    @Override
    public void a(d_2 connection, boolean written) {
        configuring = false;
        pairingFragment.dismiss();
        Toast.makeText(this, written ? "Configuration Success!" : "Configuration Failure, Please check the password!", Toast.LENGTH_SHORT).show();
        if (written)
            finish();
    }

    private void connectBeacon(com.minew.beaconset.c_2 beacon) {
        try {
            pairingFragment.setDescription(configuring ? "Configurating..." : "Pairing...");
            if (!pairingFragment.isAdded()) {
                pairingFragment.show(getSupportFragmentManager(), "PairingFragment");
            }
            if (beaconConnection != null) {
                if (beaconConnection.b_3 != com.minew.beaconset.b.BeaconStatus_Disconnect) {
                    beaconConnection.b();
                }
            }

            beaconConnection = new d_2(ActivityConfigMinewBeaconDetail.this, beacon);
            beaconConnection.a(ActivityConfigMinewBeaconDetail.this);
            beaconConnection.a();
        } catch (Exception ex) {
            finish();
        }
    }

    void modifyDeviceName() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", deviceNameTv.getText().toString());
        intent.putExtra("code", 5);
        startActivityForResult(intent, 5);
    }

    void modifyIx() {
        if (ixTv.getTag() == null)
            return;
        Intent intent = new Intent(this, ModifyPairingParamListActivity.class);
        intent.putExtra("data", (int) ixTv.getTag());
        intent.putExtra("code", 4);
        startActivityForResult(intent, 4);
    }

    void modifyMajor() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", majorTv.getText().toString());
        intent.putExtra("code", 1);
        startActivityForResult(intent, 1);
    }

    void modifyMinor() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", minorTv.getText().toString());
        intent.putExtra("code", 2);
        startActivityForResult(intent, 2);
    }

    void modifyPw() {
        Intent intent = new Intent(this, ModifyPairingParamActivity.class);
        intent.putExtra("data", "");
        intent.putExtra("code", 6);
        startActivityForResult(intent, 6);
    }

    void modifyTxPower() {
        if (txPowerTv.getTag() == null)
            return;
        Intent intent = new Intent(this, ModifyPairingParamListActivity.class);
        intent.putExtra("data", (int) txPowerTv.getTag());
        intent.putExtra("code", 3);
        startActivityForResult(intent, 3);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data == null) {
            return;
        }

        switch (requestCode) {
            case 0:
                uuid = data.getStringExtra("data");
                if (uuid != null) {
                    uuidTv.setText(uuid);
                }
                break;

            case 1:
                major = data.getStringExtra("data");
                if (major != null) {
                    majorTv.setText(major);
                }
                break;

            case 2:
                minor = data.getStringExtra("data");
                if (minor != null) {
                    minorTv.setText(minor);
                }
                break;

            case 3:
                txPower = data.getIntExtra("data", -1);
                if (txPower != -1) {
                    txPowerTv.setTag(txPower);
                    txPowerTv.setText(OffsetTable.offsets.get(txPower) + " dBm");
                }
                break;

            case 4:
                ixInterval = data.getIntExtra("data", -1);
                if (ixInterval != -1) {
                    ixTv.setText(ixInterval * 100 + "ms");
                    ixTv.setTag(ixInterval);
                }
                break;

            case 5:
                deviceName = data.getStringExtra("data");
                if (deviceName != null) {
                    deviceNameTv.setText(deviceName);
                }

                break;

            case 6:
                pairingPassword = data.getStringExtra("data");
                if (pairingPassword != null) {
                    pwTv.setText(pairingPassword);
                }
                break;

            default:
                break;
        }
    }

    void onBack(){
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing_uw);
        Intent intent = getIntent();
        if (intent != null) {
            String beaconJson = intent.getStringExtra("beacon_detail");
            if (beaconJson != null) {
                beacon = new com.google.gson.Gson().fromJson(beaconJson, com.minew.beaconset.c_2.class);
                pairingParams = new Beacon2();
                pairingParams.uuid = beacon.f();
                pairingParams.major = beacon.d();
                pairingParams.minor = beacon.e();
                pairingParams.mac = beacon.c();
            } else {
                finish();
            }
        } else {
            finish();
        }
        dbBuilder = new DaoMaster.DevOpenHelper(ActivityConfigMinewBeaconDetail.this, "cpconfigdb");
        database = dbBuilder.getWritableDb();//获取数据库对象
        DaoMaster daoMaster = new DaoMaster(database);//获取dao master
        daoSession = daoMaster.newSession();//获取dao session
        daoSession.getScanDao();
        ButterKnife.bind(this);
        pairingFragment = PairingProgressFragment.newInstance();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (beaconConnection != null) {
            beaconConnection.b();
        }

        if (scanner != null) {
            scanner.a((g_2) null);
            scanner.e();
            scanner.f();
        }

        scanner = null;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (scanner == null) {
            scanner = f_2.a((Context) this);
        }
        scanner.a((g_2) this);
        scanner.d();
        scanner.c();
    }

    void upload() {
        if (txPowerTv.getTag() == null || ixTv.getTag() == null)
            return;
        final PairingPasswordFragment pfd = PairingPasswordFragment.newInstance();
        pfd.setAcceptListener(view -> {
            uploadPassword = pfd.getPassword();
            pairingParams.password = uploadPassword;
            configuring = true;
            connectBeacon(beacon);
            pfd.dismiss();
        });

        pfd.setDismissListener(view -> pfd.dismiss());
        pfd.show(getSupportFragmentManager(), "PairingPasswordFragment");
    }
}
