/*
 * Opening screen whose single button moves to the main screen through the navigation graph action.
 */
package com.jaltezo.expuls.screen.start

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import com.google.android.material.button.MaterialButton
import tates.furniture.R

class StartFragment : Fragment() {
    companion object {
        const val DEFAULT_VALUE = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_start_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The nav controller is taken from the clicked view, which belongs to this fragment's
        // navigation host.
        view.findViewById<MaterialButton>(R.id.buttonGo).setOnClickListener {
            it.findNavController().navigate(R.id.action_startFragment_to_mainFragment)
        }
    }
}
