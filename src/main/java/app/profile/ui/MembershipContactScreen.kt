/*
 * Renders a dark full-screen page that invites the user to join a community group through a QR
 * card and a join button. The config is read once from MembershipContactProvider, and its groupUrl
 * goes to onJoinCommunity from both the card tap and the button. System back and the top-bar icon
 * both call onBack. The QR card loads a remote image by qrCodeImageUrl through a cached async
 * image, and shows a QR code encoded locally from groupUrl with ZXing while that image loads or if
 * it fails.
 */
package app.profile.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import app.download.MembershipContactProvider
import app.design.AppShapes
import app.design.noRippleClickable
import app.image.CachedAsyncImage as CachedAsyncImageNamed
import androidx.activity.compose.BackHandler
import app.resources.ResourceIds

/**
 * The opt-in is needed for testTagsAsResourceId, which is set in the root semantics below.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun AppMembershipContactScreen(
    onBack: () -> Unit,
    onJoinCommunity: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Routes the system back gesture to the same callback as the top-bar back icon, so both exits
    // behave the same.
    BackHandler(
        onBack = onBack,
    )

    // Remembered with no keys, so the provider is read once while the screen stays in composition.
    // Later provider changes are not seen until the screen is composed again.
    val config = remember { MembershipContactProvider.config() }
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color(0xFF121212))
            .semantics {
                // Exposes the testTag strings below as resource ids to UI automation tools for
                // this subtree.
                testTagsAsResourceId = true
            }
            .testTag("membership_contact_screen"),
    ) {
        // Declared before the Column inside the same Box, so the gradient is drawn behind the
        // content and fades to transparent over the top 224dp.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(224.dp)
                .background(
                    Brush.verticalGradient(
                        *arrayOf(
                            0f to Color(0xFF4A3325).copy(alpha = 0.72f),
                            0.58f to Color(0xFF211914).copy(alpha = 0.42f),
                            1f to Color.Transparent,
                        ),
                    ),
                ),
        )

        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            MembershipContactTopBar(onBack = onBack)
            // Fixed spacers set the vertical position of the title, card and button. The content
            // is not centered on the screen height.
            Spacer(modifier = Modifier.height(142.dp))
            Text(
                text = stringResource(ResourceIds.membershipContactTitle),
                modifier = Modifier.align(Alignment.CenterHorizontally),
                color = Color(0xFFE8E8E8),
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(36.dp))
            // Tapping the card has the same effect as the join button: both call onJoinCommunity
            // with config.groupUrl.
            MembershipContactQrCard(
                qrCodeImageUrl = config.qrCodeImageUrl,
                groupUrl = config.groupUrl,
                onOpenCommunity = { onJoinCommunity(config.groupUrl) },
                modifier = Modifier.align(Alignment.CenterHorizontally),
            )
            Spacer(modifier = Modifier.height(40.dp))
            // The clip comes before the background, so the orange fill follows
            // AppShapes.defaultShape.
            Box(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .width(208.dp)
                    .height(44.dp)
                    .clip(AppShapes.defaultShape)
                    .background(Color(0xFFFF6A2C))
                    .testTag("membership_contact_join")
                    .noRippleClickable { onJoinCommunity(config.groupUrl) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(ResourceIds.membershipContactJoin),
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun MembershipContactTopBar(
    onBack: () -> Unit,
) {
    // Resolved here because stringResource is composable and cannot be called inside the semantics
    // lambda below.
    val backDescription = stringResource(ResourceIds.membershipContactBack)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .height(44.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        IconButton(
            onClick = onBack,
            modifier = Modifier
                .testTag("membership_contact_back")
                .semantics {
                    contentDescription = backDescription
                },
        ) {
            // The description is left null because the IconButton's own semantics already carries
            // it, so accessibility services announce it only once.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }
        Text(
            text = stringResource(ResourceIds.membershipContactTopBarTitle),
            modifier = Modifier.weight(1f),
            color = Color(0xFFE8E8E8),
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
        // Balances the icon button on the left, so the weighted title stays centered across the
        // full row width.
        Spacer(modifier = Modifier.width(48.dp))
    }
}

@Composable
private fun MembershipContactQrCard(
    qrCodeImageUrl: String?,
    groupUrl: String,
    onOpenCommunity: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on groupUrl, so the fallback QR code is regenerated only when the URL changes. It can
    // be null if encoding fails.
    val fallbackPainter = remember(groupUrl) { createQrPainter(groupUrl) }

    // Modifier order matters here. The 176x212dp box is clipped, filled grey, then padded by 10dp,
    // which leaves a 156x192dp grey-framed area for the white column.
    Box(
        modifier = modifier
            .size(width = 176.dp, height = 212.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Color(0xFF454545))
            .padding(10.dp)
            .testTag("membership_contact_qr")
            .noRippleClickable(onClick = onOpenCommunity),
        contentAlignment = Alignment.Center,
    ) {
        // Inside the 156dp width, 6dp of padding on each side leaves exactly 144dp, the image
        // size. Of the 192dp height, 14dp padding, the 144dp image and the 6dp spacer leave 28dp
        // for the caption.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(11.dp))
                .background(Color.White)
                .padding(start = 6.dp, top = 6.dp, end = 6.dp, bottom = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The URL is also the cache key. The same fallback painter covers both the loading
            // state and the error state.
            CachedAsyncImageNamed(
                url = qrCodeImageUrl,
                cacheNamespace = "membership-contact-qr",
                cacheKey = qrCodeImageUrl,
                contentDescription = stringResource(ResourceIds.membershipContactQrDescription),
                modifier = Modifier.size(144.dp),
                contentScale = ContentScale.Fit,
                placeholderPainter = fallbackPainter,
                errorPainter = fallbackPainter,
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = stringResource(ResourceIds.membershipContactQrCaption),
                color = Color.Black,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}

// Encodes the content as a 512x512 black-on-white QR code; returns null if encoding fails.
private fun createQrPainter(content: String): BitmapPainter? =
    runCatching {
        // Uses UTF-8 so non-ASCII URLs encode correctly, medium error correction, and a quiet-zone
        // margin of one module. QRCodeWriter scales the modules to fill the 512x512 matrix.
        val matrix = QRCodeWriter().encode(
            content,
            BarcodeFormat.QR_CODE,
            512,
            512,
            mapOf(
                EncodeHintType.CHARACTER_SET to "UTF-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 1,
            ),
        )
        // The pixels are filled row-major: x is index % 512 and y is index / 512. For example,
        // index 1025 maps to x=1, y=2.
        val pixels = IntArray(512 * 512)
        for (index in 0 until 512 * 512) {
            pixels[index] = if (matrix.get(index % 512, index / 512)) {
                android.graphics.Color.BLACK
            } else {
                android.graphics.Color.WHITE
            }
        }
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888).apply {
            // A stride of 512 means each 512 entries of the array form one bitmap row, matching
            // the loop's layout.
            setPixels(pixels, 0, 512, 0, 0, 512, 512)
        }
        // runCatching turns any throwable here into null through getOrNull, including writer
        // errors and bitmap allocation failures.
        BitmapPainter(bitmap.asImageBitmap())
    }.getOrNull()
