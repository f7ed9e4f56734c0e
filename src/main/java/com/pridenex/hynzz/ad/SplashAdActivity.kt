/*
 * Gates entry to the main screen behind rewarded ads. Tapping the layout opens a dialog that
 * cannot be cancelled, and each successful ad lowers the remaining count shown in it. The last
 * successful ad starts MainActivity and closes this screen.
 */
package com.pridenex.hynzz.ad

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.TextView
import com.drake.statusbar.immersive
import com.pridenex.hynzz.R
import com.pridenex.hynzz.base.EngineActivity
import com.pridenex.hynzz.databinding.ActivitySplashAdBinding
import com.pridenex.hynzz.splash.MainActivity
import com.pridenex.hynzz.splash.SerialConfig

//皆面广告
class SplashAdActivity : EngineActivity<ActivitySplashAdBinding>(R.layout.activity_splash_ad) {
    /**
     * Per-instance copy of SerialConfig.adNum, taken when the activity is constructed;
     * decrementing it here never changes the config value.
     */
    var num=SerialConfig.adNum
    override fun initView() {
        this.immersive(Color.TRANSPARENT, true)

        binding.layout.setOnClickListener {

            showUnlockDialog()
        }
    }
    private fun  showUnlockDialog(){
        var v =layoutInflater.inflate(R.layout.dialog_unlock_trial, null)

        val builder = AlertDialog.Builder(this)
            .setView(v)
            .setCancelable(false)

        val dialog = builder.create()

        dialog.window?.apply {
            // Transparent window background, so only the inflated layout's own shape is visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        v.findViewById<TextView>(R.id.tv_dialog_msg).text="您还未激活此产品，观看"+num+"个视频即可激活"
        v.findViewById<TextView>(R.id.confirm).setOnClickListener {

            dialog.dismiss()
            AdUtil.requestRewardAd(requireActivity(),object : AdUtil.AdListener{
                override fun onSuccess() {
                    // With adNum 3, the first two successes lower num to 2 and then 1, and the
                    // third navigates, so exactly num successful ads are needed.
                    if(num==1){
                        gotoActivity()
                    }else{
                        num--
                        v.findViewById<TextView>(R.id.tv_dialog_msg).text="您还未激活此产品，观看"+num+"个视频即可激活"
                    }
                }

                override fun onFailure() {

                }


            })

        }
        dialog.show()
    }
    fun gotoActivity(){
        startActivity(Intent(this,MainActivity::class.java))
        // finish removes this screen from the back stack, so pressing Back from MainActivity does
        // not return to the ad gate.
        finish()
    }
    override fun initData() {
    }
    companion object{
        @JvmStatic
        fun start(context: Context){
            context.startActivity(Intent(context,SplashAdActivity::class.java))
        }
    }

}
