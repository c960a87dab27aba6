package com.welletix.user.utils

import androidx.fragment.app.Fragment

/**
 * The base of the app's screens inside HomeActivity.
 */
open class BaseFragment : Fragment()
