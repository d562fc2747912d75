package de.zalrarix.aipbrowserde.gui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import de.zalrarix.aipbrowserde.AppModel
import de.zalrarix.aipbrowserde.gui.common.parseTaggedText
import de.zalrarix.aipbrowserde.gui.screens.common.PopupOverlay
import de.zalrarix.aipbrowserde.model.MasterModel
import de.zalrarix.aipbrowserde.model.aip.AIPModel
import de.zalrarix.core.store.KeyValueStore

// Body of the settings screen: the two scrollable lists, the spacers
// around them, the version line and the popup overlay. It uses these members
// declared elsewhere in the file:
//   private fun toStyledVersionString(config: Config): String
//   private fun settingsListItems(masterModel: MasterModel, shape: RoundedCornerShape, itemBoxPadding: PaddingValues, descTextStyle: TextStyle, buttonPadding: Dp, cntrlTextStyle: TextStyle, buttonSpacer: Dp, aipModel: AIPModel, aip: State<*>, readOnlyTextStyle: TextStyle, appModelState: State<*>, appModel: AppModel, keyValueStore: KeyValueStore, scope: LazyListScope)
//   private fun expertListItems(shape: RoundedCornerShape, itemBoxPadding: PaddingValues, descTextStyle: TextStyle, aipModel: AIPModel, aip: State<*>, buttonPadding: Dp, cntrlTextStyle: TextStyle, buttonSpacer: Dp, activityProgress: MutableState<Float>, activityMessage: MutableState<String>, showActivityProgress: MutableState<Boolean>, progressReporter: MutableState<*>, scope: LazyListScope)
//   @Composable private fun popupContent(aip: State<*>, aipModel: AIPModel, showActivityProgress: MutableState<Boolean>, activityMessage: MutableState<String>, activityProgress: MutableState<Float>)
@Composable
private fun SettingsScreenContent(
	overlaySize: DpSize,
	columnWidth: Dp,
	masterModel: MasterModel,
	descTextStyle: TextStyle,
	buttonPadding: Dp,
	cntrlTextStyle: TextStyle,
	buttonSpacer: Dp,
	aipModel: AIPModel,
	aip: State<*>,
	readOnlyTextStyle: TextStyle,
	appModelState: State<*>,
	appModel: AppModel,
	keyValueStore: KeyValueStore,
	shape: RoundedCornerShape,
	itemBoxPadding: PaddingValues,
	activityProgress: MutableState<Float>,
	activityMessage: MutableState<String>,
	showActivityProgress: MutableState<Boolean>,
	progressReporter: MutableState<*>,
	showPopupOverlay: MutableState<Boolean>,
) {

	Column (
		horizontalAlignment = Alignment.CenterHorizontally
	) {
		// weight(1f) gives this row all the height the version row leaves over, which keeps the
		// version line at the bottom.
		Row(
			modifier = Modifier.weight(1f)
		) {
			// Together with the matching spacer after the lists, the two 0.5f weights split the
			// free width evenly, so the fixed-width columns stay centred.
			Spacer(
				modifier = Modifier.weight(0.5f)
			)
			// The 10 dp content padding matches the 10 dp item spacing, so the first and last
			// items get the same gap as the ones between them.
			LazyColumn(
				modifier = Modifier
					.width(columnWidth)
					.fillMaxHeight(),
				contentPadding = PaddingValues(0.dp, 10.dp, 0.dp, 10.dp),
				verticalArrangement = Arrangement.spacedBy(10.dp),
				horizontalAlignment = Alignment.Start
			) {
				// The LazyListScope is passed on so the helper can add its items to this list.
				settingsListItems(
					masterModel,
					shape,
					itemBoxPadding,
					descTextStyle,
					buttonPadding,
					cntrlTextStyle,
					buttonSpacer,
					aipModel,
					aip,
					readOnlyTextStyle,
					appModelState,
					appModel,
					keyValueStore,
					this
				)
			}

		// The second column and its 20 dp gap appear only when expert functions are supported.
		// Otherwise the settings column is centred alone.
		if (masterModel.supportExpertFunctions) {
			// expert items
			Spacer(
				modifier = Modifier.width(20.dp)
			)
			LazyColumn(
				modifier = Modifier
					.width(columnWidth)
					.fillMaxHeight(),
				contentPadding = PaddingValues(0.dp, 10.dp, 0.dp, 10.dp),
				verticalArrangement = Arrangement.spacedBy(10.dp),
				horizontalAlignment = Alignment.Start
			) {
				expertListItems(
					shape,
					itemBoxPadding,
					descTextStyle,
					aipModel,
					aip,
					buttonPadding,
					cntrlTextStyle,
					buttonSpacer,
					activityProgress,
					activityMessage,
					showActivityProgress,
					progressReporter,
					this
				)
			}
		}

			Spacer(
				modifier = Modifier.weight(0.5f)
			)

		}
		Row(
			modifier = Modifier.fillMaxWidth().padding(5.dp),
			horizontalArrangement = Arrangement.Start,
			verticalAlignment = Alignment.Top,
		) {
			// remember has no keys, so the version text is built once and keeps showing the first
			// config even if it changes later. The config must already be set when this screen
			// composes, or the !! throws.
			val string = remember {
				val config = appModel.appModelState.value.config!!
				val versionString = toStyledVersionString(config)
				parseTaggedText(versionString)
			}

			Text(
				text = string,
				modifier = Modifier.fillMaxWidth(),
				style = descTextStyle,
				textAlign = TextAlign.Start
			)
		}

	}

	/**
	 * show overlay for activities if needed
	 * they are rendered like an extra screen overlaying the current view
	 */
	if (showPopupOverlay.value) {
		// This is emitted after the Column, so the overlay draws over the whole screen. It shows
		// only while showPopupOverlay is true.
		PopupOverlay(overlaySize) {
			popupContent(
				aip,
				aipModel,
				showActivityProgress,
				activityMessage,
				activityProgress
			)
		}
	}

}
