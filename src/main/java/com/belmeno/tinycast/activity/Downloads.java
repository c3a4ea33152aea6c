package com.belmeno.tinycast.activity;

import androidx.appcompat.app.AppCompatActivity;

public class Downloads extends AppCompatActivity {
}
