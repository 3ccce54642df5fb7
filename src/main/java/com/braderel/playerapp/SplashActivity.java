/*
 * Immediately opens MainPlayer and finishes itself, so this screen never stays on the back stack.
 */
package com.braderel.playerapp;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.braderel.playerlib.MainPlayer;

public class SplashActivity extends AppCompatActivity {

  private void openPlayer() {
    startActivity(new Intent(this, MainPlayer.class));
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    openPlayer();
  }
}
