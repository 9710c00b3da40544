/*
 * Shows a full-screen, always-on list of promotions in one horizontally scrolling row, filled from
 * a GET request to ApiNetwork.PROMOTION. onCreate sets up the window and the shared preferences,
 * binds the adapter to listPromotion, then calls loadPromotion. The success callback unwraps an
 * optional encrypted envelope, rebuilds listPromotion from the "promotions" array and tells the
 * adapter to redraw. A failure is only logged, so the list keeps whatever it held before.
 */
package com.minelin.minelin.ui;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.minelin.minelin.AESCrpyto.Decrypt;
import com.minelin.minelin.Adapter.PromotionAdapter;
import com.minelin.minelin.ApiNetwork;
import com.minelin.minelin.R;
import com.minelin.minelin.models.PromotionData;
import com.minelin.minelin.network.HttpClientUtil;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pixplicity.easyprefs.library.Prefs;

import java.util.ArrayList;

public class PromotionActivity extends AppCompatActivity {

    private final String TAG = "PromotionActivity";
    /**
     * The same list instance is handed to the adapter, so it is cleared and refilled in place
     * rather than replaced; a new list would not reach the adapter.
     */
    private final ArrayList<PromotionData> listPromotion = new ArrayList<>();
    private PromotionAdapter promotionAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        hideNavigationBar();
        setContentView(R.layout.activity_promotion);

        // Prefs must be built before loadPromotion runs, because the bearer token is read from it
        // there.
        new Prefs.Builder()
                .setContext(this)
                .setMode(MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        RecyclerView rv = findViewById(R.id.Rv_promotion);
        promotionAdapter = new PromotionAdapter(this, listPromotion);
        rv.setAdapter(promotionAdapter);
        // With a span count of 1 and horizontal orientation, the grid lays every item out in a
        // single sideways-scrolling row.
        rv.setLayoutManager(new GridLayoutManager(this, 1, LinearLayoutManager.HORIZONTAL, false));

        loadPromotion();
    }

    private void hideNavigationBar() {
        View mDecorView = getWindow().getDecorView();
        // The sticky immersive flag lets the hidden bars reappear briefly on a swipe and then hide
        // again by themselves.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        mDecorView.setSystemUiVisibility(flags);
    }

    public void loadPromotion() {
        String url = ApiNetwork.PROMOTION;

        // Headers
        String[] headers = {
                "X-App", "1",
                "X-Type", "app",
                "User-Agent", Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE,
                "X-Requested-With", "XMLHttpRequest",
                "Authorization", "Bearer " + Prefs.getString("token", "")
        };

        HttpClientUtil.get(url, new HttpClientUtil.HttpCallback() {
            @Override
            public void onSuccess(String responseData) {
                // Clearing first keeps repeated loads from appending duplicates to the shown list.
                listPromotion.clear();
                JsonObject jsonObject = new Gson().fromJson(responseData, JsonObject.class);

                try {
                    // The body is decrypted only when all three envelope keys are present;
                    // otherwise it is parsed as plain JSON.
                    if (jsonObject.has("enc") && jsonObject.has("code") && jsonObject.has("xapp")) {
                        String decrypted = Decrypt.ldecrypt(jsonObject.get("enc").toString());
                        jsonObject = new Gson().fromJson(decrypted, JsonObject.class);
                    }
                } catch (Exception e) {
                    // If decryption or parsing throws, jsonObject stays the outer envelope, which
                    // usually has no "promotions" member, so the list ends up empty.
                    Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:400 " + e.getMessage());
                }

                // getAsJsonArray gives null when the member is absent, which the check below
                // treats as no promotions.
                JsonArray promotionsArray = jsonObject.getAsJsonArray("promotions");

                if (promotionsArray != null) {
                    for (int i = 0; i < promotionsArray.size(); i++) {
                        JsonObject promotionObject = promotionsArray.get(i).getAsJsonObject();

                        // Each entry needs "id", "title" and "image_url"; a missing key makes get
                        // return null and the call on it throw.
                        int id = promotionObject.get("id").getAsInt();
                        String title = promotionObject.get("title").getAsString();
                        String imageUrl = promotionObject.get("image_url").getAsString();

                        listPromotion.add(new PromotionData(id, title, imageUrl));
                    }
                }

                // Redraws the whole row after the rebuild, including when it is now empty.
                promotionAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(int responseCode, String errorMessage) {
                // Only logged; no retry is made and nothing is shown to the user.
                Log.e(TAG, "Line:" + new Throwable().getStackTrace()[0].getLineNumber() + " Code:407 " + errorMessage);
            }
        });
    }
}
