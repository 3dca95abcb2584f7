/*
 * Shows a full-screen splash layout, reads a saved flag from the "signup" preferences, then waits
 * 3000 ms on a Timer thread before opening Payment_Activity and closing itself.
 */
package com.example.myapplication

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import java.util.Timer
import java.util.TimerTask

class Splash_Activity : AppCompatActivity() {

    var flag=false
    var pref:SharedPreferences?=null
    var timer= Timer()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Adding the full-screen flag before setContentView hides the status bar while the splash
        // shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_activity)
        pref=getSharedPreferences("signup", Context.MODE_PRIVATE)
        // A missing "boolean" key reads as false.
        flag= pref!!.getBoolean("boolean",false)


        // run executes on the Timer's own background thread, not the main thread.
        timer.schedule(object : TimerTask(){
            override fun run() {
                if(flag){
                    val intent = Intent(this@Splash_Activity, Payment_Activity::class.java)
                    startActivity(intent)
                    // Finishing the splash keeps Back from returning to it.
                    finish()
                }else{
                    val intent = Intent(this@Splash_Activity, Payment_Activity::class.java)
                    startActivity(intent)
                    finish()
                }

            }

        },3000)
    }

    // Leaving the splash before the 3 s are up cancels the task; either way the Timer's thread ends.
    override fun onDestroy() {
        timer.cancel()
        super.onDestroy()
    }
}
