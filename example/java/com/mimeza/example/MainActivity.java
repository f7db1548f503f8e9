package com.mimeza.example;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;

import com.mimeza.affleinapptracker.MimezaInAppTracker;
import com.mimeza.afflepushtracker.MimezaCustomNotification;
import com.mimeza.afflepushtracker.MimezaDeepLinkingActivity;
import com.mimeza.afflepushtracker.MimezaNotificationConfigurator;

/**
 * The example app's one screen: it tracks its view and, from its button, a purchase; it shows the
 * pushes that arrive while it is in front, and handles the deep links it is opened with.
 */
public class MainActivity extends MimezaDeepLinkingActivity implements MimezaCustomNotification {

    public Uri handledUri;
    public Button buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buyButton = new Button(this);
        buyButton.setText("Buy");
        buyButton.setOnClickListener(v -> MimezaInAppTracker.inAppEventTrackerViewName(this, "Main", "Shop",
                "sku-1", "order-1", "4.99", 1, "EUR", null));
        setContentView(buyButton);
        MimezaNotificationConfigurator.getInstance(this).config(R.drawable.icon, true, true, 0, this);
        // a deep-link open is tracked by the SDK itself
        if (getIntent().getData() == null) {
            MimezaInAppTracker.inAppTrackerViewName(this, "Main", "Main screen", "view", null);
        }
    }

    @Override
    public void onHandleMimezaUri(Uri uri) {
        handledUri = uri;
        if (uri != null) {
            setTitle(uri.getQueryParameter("type"));
        }
    }

    @Override
    public void onMimezaPushReceive(Bundle message) {
        runOnUiThread(() -> Toast.makeText(this, message.getString("message"), Toast.LENGTH_LONG).show());
    }
}
