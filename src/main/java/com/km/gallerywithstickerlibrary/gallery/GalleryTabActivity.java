package com.km.gallerywithstickerlibrary.gallery;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class GalleryTabActivity extends AppCompatActivity {
}
