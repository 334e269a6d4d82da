/*
 * Steps through four welcome pages in one container, replacing the shown fragment on each Next.
 * When the last page is reached the button reads Get started, and the next click hands off to that
 * page's getStarted.
 */
package com.zalrolix.gpacalculator;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

public class WelcomeScreenActivity extends AppCompatActivity {

    private Fragment[] pages = {new WelcomeScreen1Fragment(), new WelcomeScreen2Fragment(),
            new WelcomeScreen3Fragment(), new WelcomeScreen4Fragment()};
    private int page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_screen);

        final Button nextButton = findViewById(R.id.next_button);
        showPage();

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast holds only while the last entry of pages is a WelcomeScreen4Fragment.
                if (page == pages.length - 1) {
                    ((WelcomeScreen4Fragment) pages[page]).getStarted();
                } else {
                    page++;
                    showPage();
                    // The label changes as soon as the last page shows, so the following click
                    // runs getStarted instead of advancing.
                    if (page == pages.length - 1)
                        nextButton.setText("Get started");
                }
            }
        });
    }

    private void showPage() {
        getSupportFragmentManager().beginTransaction().replace(R.id.welcome_page, pages[page]).commit();
    }
}
