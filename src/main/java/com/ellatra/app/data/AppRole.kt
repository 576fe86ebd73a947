package com.ellatra.app.data

/** Rôle choisi au premier lancement : photographe, client, ou pas encore choisi. */
enum class AppRole { NONE, PHOTOGRAPHER, CLIENT }
