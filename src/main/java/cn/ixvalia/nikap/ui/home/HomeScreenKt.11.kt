package cn.ixvalia.nikap.ui.home
