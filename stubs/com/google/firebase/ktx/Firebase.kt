// Stand-in for Firebase (an analytics service, not rebuilt): the object the app's calls hang on.
package com.google.firebase.ktx

object Firebase
