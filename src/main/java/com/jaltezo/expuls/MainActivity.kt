/*
 * Sets the activity_main layout as this activity's content by passing it to the AppCompatActivity
 * constructor.
 */
package com.jaltezo.expuls

import androidx.appcompat.app.AppCompatActivity
import tates.furniture.R

class MainActivity : AppCompatActivity(R.layout.activity_main)
