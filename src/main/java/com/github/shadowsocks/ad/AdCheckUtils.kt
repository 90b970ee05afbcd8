/*
 * Decides whether each ad placement may show an ad and counts ad shows and clicks.
 * checkAdsBlockState maps an event name to a placement check. Each check blocks when that
 * placement has been shown 10 times, when the global limit is reached, when its ad id is empty, or
 * when a placement flag or adInterLimit() says so. addShowCount and addClickedCount raise the
 * per-placement and global counters that these checks read. checkAdCurrentDate resets the counters
 * when the day changes.
 */
package com.github.shadowsocks.ad

import com.github.shadowsocks.util.DateUtils

/**
 * 广告屏蔽条件：
 * 1.广告id为空
 * 2.单个广告展示次数达到10次
 * 3.总展示次数不小于 allAdClickedServerCount
 */

fun checkAdsBlockState(event:String):Boolean{
    // Branches compare eventName strings; a name with no branch, such as StartInterstitialEvent's,
    // is checked only against the global limit.
    return when{
        event == AdsPositionEvent.StartOpenEvent.eventName ->{
            checkStartOpenBlock()
        }
        event == AdsPositionEvent.LoadingInterstitialEvent.eventName ->{
            checkLoadingInterstitialBlock()
        }
        event == AdsPositionEvent.HomeInterstitialEvent.eventName ->{
            checkHomeInterstitialBlock()
        }
        event == AdsPositionEvent.ResultBackInterstitial.eventName ->{
            checkResultInterstitialBlock()
        }
        event == AdsPositionEvent.HomeNativeEvent.eventName ->{
            checkHomeNativeBlock()
        }
        event == AdsPositionEvent.ResultNativeEvent.eventName -> {
            checkResultNativeBlock()
        }
        event == AdsPositionEvent.ServerNativeEvent.eventName -> {
            checkServerNativeBlock()
        }
        else -> {
            checkAllAdsBlock()
        }
    }
}

private fun checkHomeNativeBlock():Boolean{
    // The || operands short-circuit, so checkAllAdsBlock is skipped once the show count of 10 is
    // reached.
    return nativeAdHomeShowCount >= 10||checkAllAdsBlock() || nativeAdHomeId.isEmpty()
}

private fun checkServerNativeBlock():Boolean{
    return nativeAdServerShowCount >= 10||checkAllAdsBlock() || nativeAdServerId.isEmpty()
}

private fun checkResultNativeBlock():Boolean{
    return nativeAdResultShowCount >= 10||checkAllAdsBlock() || nativeAdResultId.isEmpty()
}

private fun checkHomeInterstitialBlock():Boolean{
    // Home interstitials also block when interstitialAdHomeBlock is set or adInterLimit() returns
    // false.
    return interstitialAdHomeShowCount >= 10 || checkAllAdsBlock() || interstitialAdHomeId.isEmpty() || interstitialAdHomeBlock || !adInterLimit()
}

private fun checkLoadingInterstitialBlock():Boolean{
    // Unlike the home check, this one has no placement flag, only the adInterLimit() condition.
    return interstitialLoadingShowCount >= 10 || checkAllAdsBlock() || interstitialLoadingId.isEmpty()  || !adInterLimit()
}

private fun checkStartOpenBlock():Boolean{
    return openAdShowCount >= 10 || checkAllAdsBlock() || openAdId.isEmpty()
}

private fun checkResultInterstitialBlock():Boolean{
    // The result-back placement adds its own interstitialResultBackBlock flag but no
    // adInterLimit() check.
    return interstitialAdResultShowCount >= 10 || checkAllAdsBlock() || interstitialResultBackBlock || interstitialAdResultId.isEmpty()
}

private fun checkAllAdsBlock():Boolean{
    // With allAdShowCount 7 and allAdClickedServerCount 7 this returns true, so every placement is
    // blocked; a limit of 0 blocks all ads from the start.
    return allAdShowCount >= allAdClickedServerCount
}

fun addShowCount(event: String){
    // Event names with no branch raise no placement counter, only the global one below.
    when{
        event == AdsPositionEvent.StartOpenEvent.eventName ->{
            openAdShowCount ++
        }
        event == AdsPositionEvent.LoadingInterstitialEvent.eventName ->{
            interstitialLoadingShowCount ++
        }
        event == AdsPositionEvent.HomeInterstitialEvent.eventName ->{
            interstitialAdHomeShowCount ++
        }
        event == AdsPositionEvent.ResultBackInterstitial.eventName ->{
            interstitialAdResultShowCount ++
        }
        event == AdsPositionEvent.HomeNativeEvent.eventName ->{
            log("Add Home Native Count")
            nativeAdHomeShowCount ++
        }
        event == AdsPositionEvent.ResultNativeEvent.eventName -> {
            nativeAdResultShowCount ++
        }
        event == AdsPositionEvent.ServerNativeEvent.eventName -> {
            nativeAdServerShowCount ++
        }
    }

    // Raised for every event, so any show brings every placement closer to the global limit.
    allAdShowCount ++
}

fun addClickedCount(event: String){
    when{
        event == AdsPositionEvent.StartOpenEvent.eventName ->{
            openAdClickedCount ++
        }
        event == AdsPositionEvent.LoadingInterstitialEvent.eventName ->{
            interstitialLoadingClickedCount ++
        }
        event == AdsPositionEvent.HomeInterstitialEvent.eventName ->{
            interstitialAdHomeClickedCount ++
        }
        event == AdsPositionEvent.ResultBackInterstitial.eventName ->{
            interstitialAdResultClickedCount ++
        }
        event == AdsPositionEvent.HomeNativeEvent.eventName ->{
            nativeAdHomeClickedCount ++
        }
        event == AdsPositionEvent.ResultNativeEvent.eventName -> {
            nativeAdResultClickedCount ++
        }
        event == AdsPositionEvent.ServerNativeEvent.eventName -> {
            nativeAdServerClickedCount ++
        }
    }

    // Raised for every event, including names that match no placement.
    allAdClickedCount ++
}



/**
 * when the date changes, reset all ad show and click counts
 */
fun checkAdCurrentDate(){
    // Until appInit is true no reset happens and adShowCurrentDate keeps its old value, so the
    // reset takes place on the first call after init.
    if(currentDate() != adShowCurrentDate && adApp.appInit){
        // Stored before the resets, so later calls on the same day skip this block.
        adShowCurrentDate = currentDate()
        nativeAdHomeShowCount = 0
        nativeAdHomeClickedCount = 0

        interstitialAdHomeShowCount = 0
        interstitialAdHomeClickedCount = 0

        nativeAdServerShowCount = 0
        nativeAdServerClickedCount = 0

        nativeAdResultShowCount = 0
        nativeAdResultClickedCount = 0

        interstitialAdResultShowCount = 0
        interstitialAdResultClickedCount = 0
        openAdShowCount = 0
        openAdClickedCount = 0
        interstitialLoadingShowCount = 0
        interstitialLoadingClickedCount = 0
        allAdShowCount = 0
        // With foreverBlock set, the click total carries over from day to day.
        if(!foreverBlock){
            allAdClickedCount = 0
        }
    }
}

private fun currentDate():String{
    // Day-level text, so any two calls on the same local day compare as equal.
    return DateUtils.longToString(System.currentTimeMillis(),"yyyy-MM-dd")
}
