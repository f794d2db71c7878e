package com.lorrazo.player

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Verificação de atualização do app: um JSON com versionCode, versionName e apk (endereço do APK). */
object Updater {
    /** Endereço do documento de versão. O padrão não existe (.invalid): uma release o define. */
    var url = "http://atualizacao.ljtv.invalid/versao.json"

    /** silent: na abertura do app, só fala quando há versão nova. */
    fun check(activity: Base, scope: CoroutineScope, silent: Boolean) {
        scope.launch {
            val doc = runCatching {
                withContext(Dispatchers.IO) { JSONObject(Repo.get(url)) }
                    .run { Triple(getInt("versionCode"), getString("versionName"), getString("apk")) }
            }.getOrElse {
                if (!silent) activity.toast("Não foi possível verificar atualização: ${it.message}")
                return@launch
            }
            val (code, name, apk) = doc
            if (code > BuildConfig.VERSION_CODE) {
                AlertDialog.Builder(activity).setTitle("Nova versão $name")
                    .setMessage("A versão $name do LJTV Player está disponível. Atualizar agora?")
                    .setPositiveButton("Atualizar") { _, _ ->
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apk)))
                    }
                    .setNegativeButton("Depois", null).show()
            } else if (!silent) activity.toast("Você já tem a versão mais recente ($VERSION)")
        }
    }
}
