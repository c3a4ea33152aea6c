package com.belmeno.tinycast.activity;

import androidx.appcompat.app.AppCompatActivity;

public class Settings extends AppCompatActivity {
}
