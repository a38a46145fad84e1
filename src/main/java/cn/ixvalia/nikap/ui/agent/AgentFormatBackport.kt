package cn.ixvalia.nikap.ui.agent
