package com.km.gallerywithstickerlibrary.multiselection;

import android.support.v7.app.AppCompatActivity;

// SKELETON: to be written
public class GalleryMultiSelectionActivity extends AppCompatActivity {
}
