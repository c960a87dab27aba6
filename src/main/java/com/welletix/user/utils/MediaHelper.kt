package com.welletix.user.utils

import androidx.fragment.app.Fragment

/**
 * The picture taking of a screen, tied to its fragment. The screens pick and crop pictures
 * through CropImage and read the results in their own onActivityResult, so it only holds the
 * fragment.
 */
class MediaHelper(val fragment: Fragment)
