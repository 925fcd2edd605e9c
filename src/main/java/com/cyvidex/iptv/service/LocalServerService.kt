/*
 * Hosts the embedded Node server in its own ":server" process. Each start command launches the
 * server and waits for its port on a background thread, so the main thread never blocks. Stopping
 * the service records the stopped state and then ends the whole process, because the Node runtime
 * lives inside it and cannot be shut down on its own; that is what frees port 1905.
 */
package com.cyvidex.iptv.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.Process

import com.cyvidex.iptv.node.LocalServer

class LocalServerService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // start is idempotent, so repeated start commands do not launch Node twice; a failed start
        // leaves the state FAILED, which ends awaitReady at once.
        Thread({
            LocalServer.start(this)
            LocalServer.awaitReady()
        }, "local-server-start").start()
        return START_STICKY
    }

    override fun onDestroy() {
        LocalServer.markStopped(this)
        super.onDestroy()
        // 结束 :server 进程，内嵌 Node 随之退出并释放端口。
        Process.killProcess(Process.myPid())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, LocalServerService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocalServerService::class.java))
        }
    }
}
