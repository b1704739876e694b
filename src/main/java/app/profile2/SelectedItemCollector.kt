/*
 * Selects the category at each emitted index, skipping the call when it is already selected; an
 * out-of-range index throws.
 */
package app.profile2

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedItemCollector(
    private val categories: List<Category>,
    private val viewModel: AppShell,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val category = categories[value]
        if (viewModel.navigationState.selected != category) {
            viewModel.navigationState.select(category)
        }
    }
}
