package com.meltaren.canall;

import androidx.fragment.app.Fragment;

public class ReminderFragment extends Fragment
{
}
