package cn.ixvalia.nikap.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.ixvalia.nikap.ui.GlassBackButton
import cn.ixvalia.nikap.ui.PagingSpinner

/** 列表底部的分页加载指示 */
val pagingSpinnerItem: @Composable LazyItemScope.() -> Unit = { PagingSpinner() }

/** 列表页左上角的返回按钮（避开状态栏） */
val glassBackButtonLambda: @Composable () -> Unit = {
    GlassBackButton(Modifier.statusBarsPadding().padding(start = 12.dp, top = 6.dp))
}

/** 合集列表页 */
val collectionListLambda: @Composable () -> Unit = { CollectionListScreen() }
